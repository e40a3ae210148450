package com.example.bluetoothtest

import android.content.Intent

/**
 * Cutover switches. Both default to on; they can only be turned off in
 * debug builds, release builds always keep them on.
 *
 * - [keepFifoSlot]
 * - [livenessBeforeRecordLock]
 *
 * Volatile fields, set from the launch extras or any other boolean source
 * via [applyExtras].
 */
object CutoverSwitches {
    /**
     * In non-debug builds every write stores true, so only debug builds can hold false.
     */
    @Volatile
    var keepFifoSlot: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    @Volatile
    var livenessBeforeRecordLock: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /** Reads both switches from [boolExtra], each defaulting to on. */
    fun applyExtras(boolExtra: (String, Boolean) -> Boolean) {
        // A missing extra yields the default true, leaving the switch on.
        keepFifoSlot = boolExtra("test_cutover_keep_fifo_slot", true)
        livenessBeforeRecordLock = boolExtra("test_liveness_before_record_lock", true)
    }

    /**
     * Launch-extra application, e.g.
     * `am start ... --ez test_cutover_keep_fifo_slot false`.
     */
    fun applyLaunchExtras(intent: Intent) {
        // getBooleanExtra(name, default) already has the (String, Boolean) -> Boolean shape.
        applyExtras(intent::getBooleanExtra)
    }

    /** Diag-snapshot line. */
    fun describe(): String =
        "keepFifoSlot=$keepFifoSlot,livenessBeforeRecordLock=$livenessBeforeRecordLock"
}
