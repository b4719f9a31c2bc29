package com.brivatix.ai

import android.app.Application
import com.brivatix.ai.data.diagnostics.ConnectivityHistory
import com.brivatix.ai.data.diagnostics.IncidentReporter
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt generates Hilt_App; this annotation makes the application the root of dependency injection.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    override fun onCreate() {
        super.onCreate()
        // The crash reporter and the connectivity journal live as long as the process.
        IncidentReporter.install(this)
        ConnectivityHistory.install(this)
    }
}
