/*
 * Once register has been called, listens for the account-change broadcast and reports each one to
 * the supplied AccountReceiver. It then reads the stored player code and passes it to publishText.
 * unregisterReceiver must pair with an earlier register on the same context.
 */
package com.brivatix.ai.data.receiver

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.brivatix.ai.data.repository.SharedPrefsHelper

class AccountRemovedBroadcaster (private val listener: AccountReceiver) :
    BroadcastReceiver() {


    private val TAG = "AccountRemovedBroadcaster"


    public interface AccountReceiver {
        public fun onAccountRemoved()
    }

    private lateinit var mPref: SharedPrefsHelper



    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.accounts.LOGIN_ACCOUNTS_CHANGED") {
            listener.onAccountRemoved()
            val accountManager = AccountManager.get(context)
            accountManager.getAccountsByType("com.techinoid.norwinsol.ACCOUNT_TYPE")
            // The preferences helper is created on the first broadcast from the receiving context
            // and is reused after that.
            if (!::mPref.isInitialized) mPref = SharedPrefsHelper(context)
            val playerCode = mPref.getString("device.details.code")
            // Nothing is passed on when no player code is stored.
            playerCode?.let { publishText(it) }

        }
    }

    fun publishText(topic: String) {

    }

    fun register(context: Context) {
        val filter = IntentFilter("android.accounts.LOGIN_ACCOUNTS_CHANGED")
        context.registerReceiver(this, filter)
    }

    fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(this)
    }
}
