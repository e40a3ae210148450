package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/** Loads, records, clears, and formats software encoder shortfall marks. */
object SoftwareShortfallStore {
    const val PREFS = "sw_encoder_shortfall"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stored marks: timestamp per key; non-Long entries are skipped. */
    private fun marks(context: Context): Map<String, Long> =
        prefs(context).all.mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }.toMap()

    /**
     * Encoders marked slow for the requested resolution and frame rate; empty when
     * the feature is off or the lookup fails.
     */
    fun slowEncoders(context: Context, settings: VideoSettings, nowMs: Long = System.currentTimeMillis()): Set<String> {
        // With the feature off, no encoder counts as slow, whatever marks are stored.
        if (!DebugTunables.swShortfallAvc) return emptySet()
        return try {
            SoftwareEncoderShortfall.slowEncoders(
                marks(context),
                settings.resolution.width,
                settings.resolution.height,
                settings.fps,
                nowMs,
            )
        } catch (error: Throwable) {
            // Any failure reading or evaluating marks means no slow encoders, so the caller never
            // fails here.
            emptySet()
        }
    }

    /** Records a mark unless a wipe is active. */
    fun record(context: Context, mark: SoftwareShortfallMark, nowMs: Long = System.currentTimeMillis()) {
        // Writes are dropped during a wipe so a store being cleared is not refilled.
        if (WipeGuard.active) return
        prefs(context).edit().putLong(mark.key, nowMs).apply()
    }

    /**
     * Counts every entry, including non-Long ones. commit() is synchronous, so the store is empty
     * on return.
     */
    fun clear(context: Context): Int {
        val store = prefs(context)
        val removed = store.all.size
        if (removed > 0) store.edit().clear().commit()
        return removed
    }

    /** Compact diagnostic line listing marks younger than seven days and their age. */
    fun summary(context: Context, nowMs: Long = System.currentTimeMillis()): String = try {
        // 604_800_000 ms is seven days. Negative ages (marks in the future) are left out. A mark
        // 90 minutes old prints "key(90min)", with Locale.ROOT digits.
        marks(context)
            .filter { nowMs - it.value in 0L until 604_800_000L }
            .entries
            .sortedBy { it.key }
            .joinToString(",") { "${it.key}(%.0fmin)".format(Locale.ROOT, (nowMs - it.value) / 60_000.0) }
            .ifEmpty { "none" }
    } catch (error: Throwable) {
        "unavailable"
    }
}
