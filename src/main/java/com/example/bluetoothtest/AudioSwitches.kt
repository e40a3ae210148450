package com.example.bluetoothtest

import android.content.Intent

/**
 * Opt-in switches are ANDed with DEBUG in their setters, so release always reads false. Default-on
 * switches are ORed with !DEBUG, so release always reads true.
 */
object AudioSwitches {

    // Opt-in-only switches (release forced false). See setters below.
    @Volatile var captureSourceFallback: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    // On by default in release; only debug builds may turn it off.
    @Volatile var captureSilenceEvidence: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * Release builds always read true; only debug builds can turn it off.
     */
    @Volatile var offMainThread: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * Opt-in: in release the setter forces false whatever is assigned.
     */
    @Volatile var modeChangeWait: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var usbHeadsetModeNormal: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var complexityGovernor: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    // On by default in release; only debug builds may turn it off.
    @Volatile var routeReassert: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /** False when the device policy-off list disables the switch. */
    fun policyActive(id: String): Boolean = !DevicePolicyOff.isOff(id, DebugTunables.devicePolicyOff)

    /** Applies the launch booleans to the audio switches. */
    fun applyExtras(boolExtra: (key: String, default: Boolean) -> Boolean) {
        // Defaults here match the field defaults, so a missing extra leaves each switch unchanged
        // in effect; the setters still apply the build clamp.
        captureSourceFallback = boolExtra("test_capture_source_fallback", false)
        captureSilenceEvidence = boolExtra("test_capture_silence_evidence", true)
        offMainThread = boolExtra("test_audio_off_main", true)
        modeChangeWait = boolExtra("test_audio_mode_change_wait", false)
        usbHeadsetModeNormal = boolExtra("test_audio_usb_headset_mode_normal", false)
        complexityGovernor = boolExtra("test_audio_complexity_governor", false)
        routeReassert = boolExtra("test_audio_route_reassert", true)
    }

    /**
     * Extras absent from the intent take the defaults given in applyExtras.
     */
    fun applyLaunchExtras(intent: Intent) =
        applyExtras { k, d -> intent.getBooleanExtra(k, d) }

    /** Short fingerprint of the audio switches in force. */
    fun describe(): String =
        "captureSourceFallback=$captureSourceFallback;" +
            "captureSilenceEvidence=$captureSilenceEvidence;" +
            "offMainThread=$offMainThread;" +
            "modeChangeWait=$modeChangeWait;" +
            "usbHeadsetModeNormal=$usbHeadsetModeNormal;" +
            "complexityGovernor=$complexityGovernor;" +
            "routeReassert=$routeReassert"
}
