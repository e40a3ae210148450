package com.example.bluetoothtest

import android.content.Intent
import kotlin.ranges.IntRange

/**
 * Camera diagnostic switches: each gates one experimental camera behaviour
 * behind one `test_*` launch extra. The setters only accept a value on debug
 * builds, so on a release build every switch stays off.
 */
object CameraSwitches {
    /** Forces the camera device reopen path. */
    @Volatile
    var reopenDevice: Boolean = false
        set(value) {
            // Every setter ANDs with BuildConfig.DEBUG, so on release builds extras and direct
            // assignments leave the switch false.
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for the session-configuration path. */
    @Volatile
    var sessionConfiguration: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for the legacy AE FPS range. */
    @Volatile
    var legacyAeRange: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for the starvation fallback. */
    @Volatile
    var starvationFallback: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Makes the capability probe also configure a session. */
    @Volatile
    var capabilityProbeConfigure: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for passing colour keys to the encoder. */
    @Volatile
    var encoderColourKeys: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Parsed `test_exynos_qp_range` override; null when unset or invalid. */
    @Volatile
    var exynosQpRange: IntRange? = null
        set(value) {
            // On release builds the range stays null even when the extra parses.
            field = if (BuildConfig.DEBUG) value else null
        }

    /** Test switch for the encoder latency keys. */
    @Volatile
    var encoderKeyLatency: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for camera release timing. */
    @Volatile
    var releaseCaptureTiming: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for rotate-and-crop set to none. */
    @Volatile
    var rotateAndCropNone: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for clamping the YUV plane tail. */
    @Volatile
    var yuvTailClamp: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Test switch for the proximity pause hysteresis. */
    @Volatile
    var proximityPauseHysteresis: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Applies the `test_*` extras of the launch [Intent], if any. */
    fun applyLaunchExtras(intent: Intent?) {
        // A null intent leaves every switch as it was; it does not reset them.
        if (intent == null) return
        applyExtras(
            boolExtra = { key, default -> intent.getBooleanExtra(key, default) },
            stringExtra = { key -> intent.getStringExtra(key) }
        )
    }

    /**
     * Applies the diagnostic-switch launch extras through the two reader functions
     * an [Intent]'s methods already match in shape. Extracted so the wiring from
     * each `test_*` extra to its flag is exercisable without constructing an
     * [Intent].
     */
    fun applyExtras(boolExtra: (String, Boolean) -> Boolean, stringExtra: (String) -> String?) {
        // Each call overwrites every switch, so an extra absent from this launch turns its switch
        // back off.
        reopenDevice = boolExtra("test_camera_reopen", false)
        sessionConfiguration = boolExtra("test_camera_session_configuration", false)
        legacyAeRange = boolExtra("test_camera_legacy_ae_range", false)
        starvationFallback = boolExtra("test_camera_starvation_fallback", false)
        capabilityProbeConfigure = boolExtra("test_capability_probe_configure", false)
        encoderColourKeys = boolExtra("test_encoder_colour_keys", false)
        exynosQpRange = parseQpRange(stringExtra("test_exynos_qp_range"))
        encoderKeyLatency = boolExtra("test_encoder_key_latency", false)
        releaseCaptureTiming = boolExtra("test_camera_release_timing", false)
        rotateAndCropNone = boolExtra("test_camera_rotate_and_crop_none", false)
        yuvTailClamp = boolExtra("test_yuv_tail_clamp", false)
        proximityPauseHysteresis = boolExtra("test_proximity_pause_hysteresis", false)
    }

    /**
     * Parses a `test_exynos_qp_range` extra ("28,34", "28-34", "28;34")
     * into a validated range.
     */
    internal fun parseQpRange(text: String?): IntRange? {
        // A minus sign is also a separator, so "-5,10" splits into three parts and is rejected.
        // "28-34" gives 28 and 34.
        val parts = text?.split(',', ';', '-')?.map { it.trim() } ?: return null
        // A single value such as "28", or three values such as "28,30,34", gives null.
        if (parts.size != 2) return null
        val lo = parts[0].toIntOrNull() ?: return null
        val hi = parts[1].toIntOrNull() ?: return null
        // Both bounds must lie in 0..255 and lo must not exceed hi.
        return if (lo in 0..255 && hi in 0..255 && lo <= hi) lo..hi else null
    }

    /** Turns every diagnostic switch off. */
    internal fun resetForTest() {
        // Goes through the setters, which give the same result on release builds since false and
        // null pass unchanged.
        reopenDevice = false
        sessionConfiguration = false
        legacyAeRange = false
        starvationFallback = false
        capabilityProbeConfigure = false
        encoderColourKeys = false
        exynosQpRange = null
        encoderKeyLatency = false
        releaseCaptureTiming = false
        rotateAndCropNone = false
        yuvTailClamp = false
        proximityPauseHysteresis = false
    }
}
