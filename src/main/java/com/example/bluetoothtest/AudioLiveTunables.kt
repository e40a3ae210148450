/*
 * Holds process-wide test switches for the audio-only stream. Each is a volatile field whose
 * setter accepts a non-default value only in debug builds and pins the default in release builds.
 * applyExtras reads launch extras into the fields through those setters, and effectivePreset
 * resolves the bitrate override against a caller's preset.
 */
package com.example.bluetoothtest

object AudioLiveTunables {

    @Volatile
    var kbpsOverride: Int? = null
        set(value) {
            // Kept only in debug builds and only when AudioLive.presetForKbps knows the rate;
            // otherwise null, so effectivePreset falls back to the chosen preset.
            field =
                value?.takeIf { BuildConfig.DEBUG && AudioLive.presetForKbps(it) != null }
        }
    @Volatile var batchFrames: Int = 10
        set(value) {
            // For example, 30 becomes 20 in a debug build, and any value becomes 10 in release.
            field = if (BuildConfig.DEBUG) value.coerceIn(1, 20) else 10
        }
    @Volatile var fec: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }
    @Volatile var dtx: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }
    /**
     * The "value || !DEBUG" form forces true in release; only a debug build can switch it off.
     */
    @Volatile var ageBound: Boolean = true
        set(value) {
            field = value || !BuildConfig.DEBUG
        }
    @Volatile var maxChildren: Int = 4
        set(value) {
            field = if (BuildConfig.DEBUG) value.coerceIn(1, 16) else 4
        }
    @Volatile var nativeOpus: Boolean = true
        set(value) {
            field = value || !BuildConfig.DEBUG
        }
    @Volatile var unitDigests: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }
    @Volatile var adaptive: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }
    @Volatile var balancedLinkPriority: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }
    @Volatile var relayChildren: Int = 1
        set(value) {
            field = if (BuildConfig.DEBUG) value.coerceIn(1, 2) else 1
        }

    /** The preset named by [kbpsOverride], if any, otherwise [chosen]. */
    fun effectivePreset(chosen: Int): Int = kbpsOverride?.let { AudioLive.presetForKbps(it) } ?: chosen

    /**
     * Read the debug extras into the fields; each setter applies the debug
     * gate. Taking the extras as functions keeps this object free of Android
     * classes.
     */
    fun applyExtras(
        boolExtra: (String, Boolean) -> Boolean,
        intExtra: (String, Int) -> Int,
        stringExtra: (String) -> String?,
    ) {
        // An extra of 0 or less means no override and becomes null before the setter runs.
        kbpsOverride = intExtra("test_audio_live_kbps", 0).takeIf { it > 0 }
        batchFrames = intExtra("test_audio_live_batch_frames", 10)
        // AudioLiveStreamGuard copies this value into its digests field once, when it is
        // constructed, so this has to run before guards are created.
        unitDigests = boolExtra("test_audio_live_digests", false)
        fec = boolExtra("test_audio_live_fec", false)
        dtx = boolExtra("test_audio_live_dtx", false)
        ageBound = boolExtra("test_audio_live_age_bound", true)
        maxChildren = intExtra("test_audio_live_max_children", 4)
        nativeOpus = boolExtra("test_audio_live_native_opus", true)
        adaptive = boolExtra("test_audio_live_adaptive", false)
        // Only the exact string "balanced" enables it; a missing extra gives null and so false.
        balancedLinkPriority = stringExtra("test_audio_live_link_priority") == "balanced"
        relayChildren = intExtra("test_audio_live_relay_children", 1)
    }
}
