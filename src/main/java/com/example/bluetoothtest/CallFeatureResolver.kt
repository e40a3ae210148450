package com.example.bluetoothtest

import android.content.SharedPreferences

object CallFeatureResolver {

    /** Whether [feature] is enabled, resolved through [FeatureCatalog.resolve] from the feature's spec. */
    fun enabled(
        feature: CallFeature,
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
    ): Boolean = FeatureCatalog.resolve(CallFeatureSpecs.specOf(feature), benchmarkLaunch, extra, stored)

    /**
     * Resolves all call feature switches at once. Auto-sync is only on when Messages is on.
     */
    fun resolve(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
    ): CallFeatureSet {
        // Binds the shared benchmark flag and lookups so every feature is resolved from the same
        // inputs.
        fun on(feature: CallFeature): Boolean = enabled(feature, benchmarkLaunch, extra, stored)

        // Messages is resolved first so auto-sync can be gated on it; when Messages is off, &&
        // short-circuits, AUTO_SYNC is never resolved and its stored value is ignored.
        val messages = on(CallFeature.MESSAGES)
        return CallFeatureSet(
            voiceCalls = on(CallFeature.VOICE_CALLS),
            ringback = on(CallFeature.RINGBACK),
            earCameraPause = on(CallFeature.EAR_CAMERA_PAUSE),
            lockScreenCalls = on(CallFeature.LOCK_SCREEN_CALLS),
            callNotifications = on(CallFeature.CALL_NOTIFICATIONS),
            messages = messages,
            autoSync = messages && on(CallFeature.AUTO_SYNC),
            namesAndTitles = on(CallFeature.NAMES_AND_TITLES),
        )
    }

    /** Reads a boolean preference key but returns null when the user has not chosen a value. */
    fun storedChoice(prefs: android.content.SharedPreferences, key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null
}
