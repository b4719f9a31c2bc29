/*
 * Registers an account authenticator with the Android account framework that answers only
 * addAccount and confirmCredentials and refuses every other request; the framework reaches it
 * through the binder returned by the accompanying service.
 */
package com.brivatix.ai.data.accounts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

import javax.inject.Inject

class MyAuthenticator @Inject constructor(context: Context) :
    AbstractAccountAuthenticator(context) {

    /**
     * Creates no account and shows no screen: the returned bundle carries the requested account
     * type and a null account name, and the response callback is never used.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle? {
        val bundle = Bundle()
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, null)
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType)
        return bundle
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle? {
        // Returning null tells the framework the result will come later through the response
        // object, which this method never calls.
        return null
    }

    override fun editProperties(
        response: AccountAuthenticatorResponse?,
        accountType: String?
    ): Bundle? {
        // This method and every override below throw UnsupportedOperationException, so token,
        // feature, property and credential-update requests all fail.
        throw UnsupportedOperationException()
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        throw UnsupportedOperationException()
    }

    override fun getAuthTokenLabel(authTokenType: String?): String {
        throw UnsupportedOperationException()
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle {
        throw UnsupportedOperationException()
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        throw UnsupportedOperationException()
    }
}
