package com.brivatix.ai

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Gives the test JVM a default handler for uncaught exceptions before any app starts, so that the
 * app's crash reporter (IncidentReporter) hands a stray background exception on to it instead of
 * ending the process as it does on a device that has no earlier handler.
 */
class UncaughtLogger : RunListener() {
    override fun testRunStarted(description: Description?) {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e") }
    }
}
