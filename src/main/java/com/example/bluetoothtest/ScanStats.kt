package com.example.bluetoothtest

import android.util.Log

/**
 * Per-scanner result counters of one discovery scan, logged in debug builds.
 *
 * [compactFilter] and [pcFilter] record which filters the scan runs with; the counters say how
 * the results it delivered were sorted.
 */
class ScanStats(
    /** Short id of the scanner, used in every scan log line. */
    val scanner: String,
    private val compactFilter: Boolean,
    private val pcFilter: Boolean,
) {
    @Volatile var raw = 0
    @Volatile var undecodable = 0
    @Volatile var withoutAnnouncement = 0
    @Volatile var compactInvalid = 0
    @Volatile var compact = 0
    @Volatile var pc = 0
    @Volatile var pcDisabled = 0
    @Volatile var pcInvalid = 0
    @Volatile var rejected = 0
    @Volatile var accepted = 0

    /** Zeroes the counters; called when a scan (re)starts. */
    fun reset() {
        raw = 0
        undecodable = 0
        withoutAnnouncement = 0
        compactInvalid = 0
        compact = 0
        pc = 0
        pcDisabled = 0
        pcInvalid = 0
        rejected = 0
        accepted = 0
    }

    /** One `scan_stats` line for [event], in debug builds only. */
    fun logIfDebug(event: String) {
        if (!BuildConfig.DEBUG) return
        Log.i("BluetoothVideo", line(event))
    }

    internal fun line(event: String): String =
        "scan_stats: scanner=$scanner | event=$event | compactFilter=$compactFilter | pcFilter=$pcFilter" +
            " | raw=$raw | accepted=$accepted | rejected=$rejected | undecodable=$undecodable" +
            " | noAnnouncement=$withoutAnnouncement | compact=$compact | compactInvalid=$compactInvalid" +
            " | pc=$pc | pcDisabled=$pcDisabled | pcInvalid=$pcInvalid"
}
