package com.example.bluetoothtest

/** Answers whether a live session currently holds the radio. */
internal object OfflineAppShareGate {
    /**
     * Volatile so a check set on one thread is seen by callers on another.
     */
    @Volatile var liveSessionCheck: (() -> Boolean)? = null

    /** True when [liveSessionCheck] reports a session or the Wi-Fi radio is in use;
     *  also true when the check itself throws. */
    fun liveSessionActive(): Boolean = try {
        // An unset check counts as no session; a throw from either source counts as active.
        liveSessionCheck?.invoke() == true || WifiRadio.activeCount() > 0
    } catch (e: Throwable) { true }
}
