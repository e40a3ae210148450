/*
 * Describes each call feature as a FeatureSpec. The private when-tables map a CallFeature to its
 * id, string resources and test code. `all` joins those with the enum's own prefKey, default and
 * benchmark extra, once, when the object is first used. specOf finds a spec by id, and registerAll
 * passes the whole list to FeatureCatalog.
 */
package com.example.bluetoothtest

/**
 * [FeatureSpec] registrations for the call feature switches.
 *
 * Resolution itself happens in [FeatureCatalog.resolve], reached through [CallFeatureResolver].
 */
object CallFeatureSpecs {

    /**
     * Shared group tag set on every spec built below.
     */
    const val GROUP = "calls"

    /** Stable spec id of each call feature. */
    private fun idOf(feature: CallFeature): String = when (feature) {
        // specOf matches on these ids, so each must stay distinct; two features with one id would
        // both resolve to the first such spec in enum order.
        CallFeature.VOICE_CALLS -> "voice_calls"
        CallFeature.RINGBACK -> "call_ringback"
        CallFeature.EAR_CAMERA_PAUSE -> "call_ear_camera_pause"
        CallFeature.LOCK_SCREEN_CALLS -> "call_lock_screen"
        CallFeature.CALL_NOTIFICATIONS -> "call_notifications"
        CallFeature.MESSAGES -> "messages"
        CallFeature.AUTO_SYNC -> "messages_auto_sync"
        CallFeature.NAMES_AND_TITLES -> "names_and_titles"
    }

    /**
     * Each table is an exhaustive when over the enum with no else branch, so a new CallFeature
     * constant will not compile until it is added to every table.
     */
    private fun titleOf(feature: CallFeature): Int = when (feature) {
            CallFeature.VOICE_CALLS -> R.string.feature_voice_calls
            CallFeature.RINGBACK -> R.string.feature_ringback
            CallFeature.EAR_CAMERA_PAUSE -> R.string.feature_ear_camera_pause
            CallFeature.LOCK_SCREEN_CALLS -> R.string.feature_lock_screen_calls
            CallFeature.CALL_NOTIFICATIONS -> R.string.feature_call_notifications
            CallFeature.MESSAGES -> R.string.feature_messages
            CallFeature.AUTO_SYNC -> R.string.feature_auto_sync
            CallFeature.NAMES_AND_TITLES -> R.string.feature_names
    }

    /**
     * Like titleOf, only read for features with a prefKey; features without one get 0 instead.
     */
    private fun descriptionOf(feature: CallFeature) = when (feature) {
            CallFeature.VOICE_CALLS -> R.string.feature_voice_calls_description
            CallFeature.RINGBACK -> R.string.feature_ringback_description
            CallFeature.EAR_CAMERA_PAUSE -> R.string.feature_ear_camera_pause_description
            CallFeature.LOCK_SCREEN_CALLS -> R.string.feature_lock_screen_calls_description
            CallFeature.CALL_NOTIFICATIONS -> R.string.feature_call_notifications_description
            CallFeature.MESSAGES -> R.string.feature_messages_description
            CallFeature.AUTO_SYNC -> R.string.feature_auto_sync_description
            CallFeature.NAMES_AND_TITLES -> R.string.feature_names_description
    }

    /**
     * Several features share a code here, so it groups features rather than identifying one.
     */
    private fun phoneTestOf(feature: CallFeature) = when (feature) {
            CallFeature.VOICE_CALLS -> "T1"
            CallFeature.RINGBACK -> "T1"
            CallFeature.EAR_CAMERA_PAUSE -> "T1"
            CallFeature.LOCK_SCREEN_CALLS -> "T2"
            CallFeature.CALL_NOTIFICATIONS -> "T2"
            CallFeature.MESSAGES -> "T3"
            CallFeature.AUTO_SYNC -> "T4"
            CallFeature.NAMES_AND_TITLES -> "T5"
    }

    /** One spec per [CallFeature]. */
    val all: List<FeatureSpec> = CallFeature.entries.map {
        // For AUTO_SYNC this gives dependsOn = listOf("messages"); every other feature gets an
        // empty list.
        FeatureSpec(
            id = idOf(it),
            prefKey = it.prefKey,
            defaultEnabled = it.defaultOn,
            benchmarkExtra = it.benchmarkExtra,
            // Features without a pref key get no title or description.
            titleRes = if (it.prefKey == null) 0 else titleOf(it),
            descriptionRes = if (it.prefKey == null) 0 else descriptionOf(it),
            group = GROUP,
            phoneTest = phoneTestOf(it),
            // AUTO_SYNC depends on MESSAGES.
            dependsOn = if (it == CallFeature.AUTO_SYNC) listOf(idOf(CallFeature.MESSAGES)) else emptyList(),
        )
    }

    /** The spec for [feature]. */
    fun specOf(feature: CallFeature): FeatureSpec = all.first { it.id == idOf(feature) }

    /** Registers every call spec with the [FeatureCatalog]. */
    fun registerAll() {
        // Registers in CallFeature.entries order, since all was mapped from that list.
        all.forEach(FeatureCatalog::register)
    }
}
