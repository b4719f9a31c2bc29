/*
 * Registers one Android account for each combination of organisation, player code, device model
 * and email, and stores the organisation, model and player code as user data on it. Before adding,
 * it scans existing accounts of this type and returns early if the composed name already exists,
 * so repeated calls add nothing new. The email appears only in the account name and is never
 * stored as user data.
 */
package com.brivatix.ai.data.mqtt

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.util.Log

object AccountManagerHelper {
    const val ACCOUNT_TYPE = "com.techinoid.norwinsol.ACCOUNT_TYPE"

    fun addAccount(context: Context, organisationName: String, email: String, deviceModel: String, playerCode: String) {
        val accountManager = AccountManager.get(context)
        // For example, "Org - 123 - ModelX (user email)"; a change in any one of the four parts
        // produces a separate account.
        val accountName = "$organisationName - $playerCode - $deviceModel ($email)"
        val accountType = ACCOUNT_TYPE

        // Check if the account already exists
        val accounts: Array<Account> = accountManager.getAccountsByType(accountType)
        for (account in accounts) {
            if (account.name == accountName) {
                Log.d("AccountManagerHelper", "Account with email $accountName already exists.")
                return // Do not add a duplicate account
            }
        }

        // Create the new account
        val newAccount = Account(accountName, accountType)
        // The account gets no password or extras, and user data is written only when this returns
        // true, so a failed add stores nothing.
        val accountAdded = accountManager.addAccountExplicitly(newAccount, null, null)

        if (accountAdded) {
            Log.d("AccountManagerHelper", "Account created successfully.")
            accountManager.setUserData(newAccount, "organisationName", organisationName)
            accountManager.setUserData(newAccount, "deviceModel", deviceModel)
            accountManager.setUserData(newAccount, "playerCode", playerCode)

            Log.d("AccountManagerHelper", "Organisation Name: $organisationName, Email: $email, Device Name: $deviceModel, Player Code: $playerCode")
        } else {
            Log.e("AccountManagerHelper", "Failed to create account.")
        }
    }
}
