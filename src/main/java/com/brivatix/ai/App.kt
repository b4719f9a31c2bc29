package com.brivatix.ai

import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt generates Hilt_App; this annotation makes the application the root of dependency injection.
 */
@HiltAndroidApp
class App : Hilt_App()
