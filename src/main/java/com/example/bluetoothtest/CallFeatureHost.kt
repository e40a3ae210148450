package com.example.bluetoothtest

/** Callbacks the call features need from the hosting screen. */
interface CallFeatureHost {
    /** Whether the app was launched for a benchmark run. */
    val benchmarkLaunch: Boolean
    /** Called after the set of enabled call features has changed. */
    fun onCallFeaturesChanged()
    /** Asks the user for the notification permission. */
    fun requestNotificationPermission()
}
