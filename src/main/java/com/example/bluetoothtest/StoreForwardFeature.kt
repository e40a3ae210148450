/*
 * Holds the store/forward flag's extra and preference names and a volatile enabled field; resolve
 * delegates to CallFeatureResolver using CallFeature.MESSAGES.
 */
package com.example.bluetoothtest

/** Experimental store/forward messaging feature flag. */
object StoreForwardFeature {

    const val EXTRA = "test_store_forward"
    const val PREF = "experimental_store_forward"

    @Volatile
    var enabled: Boolean = false

    internal fun resolve(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
    ): Boolean = CallFeatureResolver.enabled(CallFeature.MESSAGES, benchmarkLaunch, extra, stored)
}
