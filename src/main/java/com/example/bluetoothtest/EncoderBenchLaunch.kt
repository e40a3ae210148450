package com.example.bluetoothtest

import android.app.Activity
import android.content.Intent

/**
 * Extraction of an encoder bench request from an `Intent`, and the forward to
 * the bench activity.
 */
object EncoderBenchLaunch {

    /** Fully qualified name of the bench runner Activity. */
    const val ACTIVITY_CLASS = "com.example.bluetoothtest.EncoderBenchActivity"

    /** The extras present on [intent], keyed by name. */
    fun extras(intent: Intent): Map<String, Any> {
        // With no extras the map is empty, so the request is judged on no keys.
        val bundle = intent.extras ?: return emptyMap()
        // A null extra reads as a missing one.
        return bundle.keySet().mapNotNull { key -> bundle.get(key)?.let { key to it } }.toMap()
    }

    fun requested(intent: Intent): Boolean =
        EncoderBenchSpec.requested(BuildConfig.DEBUG, extras(intent))

    /** Forward [intent]'s extras to the bench activity. */
    fun forward(from: Activity, intent: Intent) {
        // Only the extras are copied to the explicit bench component. The source intent's action
        // and data are not carried over.
        from.startActivity(
            Intent().setClassName(from.packageName, ACTIVITY_CLASS).putExtras(intent)
        )
    }
}
