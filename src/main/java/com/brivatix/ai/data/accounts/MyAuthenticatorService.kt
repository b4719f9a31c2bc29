/*
 * Hosts MyAuthenticator, building it in onCreate so onBind can return its binder to the account
 * framework.
 */
package com.brivatix.ai.data.accounts

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MyAuthenticatorService : Service() {

    private lateinit var accountAuthenticator: MyAuthenticator

    override fun onBind(intent: Intent?): IBinder {
        // Relies on onCreate having run first; the framework calls onCreate before onBind.
        return accountAuthenticator.iBinder
    }

    override fun onCreate() {
        super.onCreate()
        accountAuthenticator = MyAuthenticator(this)
    }
}
