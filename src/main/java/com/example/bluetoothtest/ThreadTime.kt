package com.example.bluetoothtest

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Times for the many-message surfaces (list rows, date dividers, caption stamps):
 * same-day rows get the clock time, yesterday gets the word, older days the short
 * date, with the year included when it differs from the current one.
 *
 * All day boundaries are computed in ONE explicit [ZoneId].
 *
 * The clock is injected.
 */
class ThreadTime(
    private val nowMs: () -> Long,
    private val zone: ZoneId,
    private val clockText: (ms: Long) -> String,
    private val dayText: (ms: Long, includeYear: Boolean) -> String,
) {
    fun now(): Long = nowMs()

    fun clock(ms: Long): String = clockText(ms)

    /**
     * Days are cut in the injected zone, not the device default, so labels and keys agree for the
     * same instant.
     */
    private fun day(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    fun sameDay(a: Long, b: Long): Boolean = day(a) == day(b)

    /** Stable key for date-divider placement. */
    fun dayKey(ms: Long): String = day(ms).toString()

    /** Date-divider label: today / yesterday / the short date of that day. */
    fun dayLabel(ms: Long, text: ThreadText): String {
        // Today is read once per call, so both comparisons use the same day.
        val today = day(nowMs())
        val d = day(ms)
        return when (d) {
            today -> text.get("mv2_ui_today")
            // minusDays crosses month and year boundaries correctly.
            today.minusDays(1) -> text.get("mv2_ui_yesterday")
            else -> dayText(ms, d.year != today.year)
        }
    }

    /** Conversation-list row time; a non-positive time renders empty. */
    fun rowTime(ms: Long, text: ThreadText): String {
        // Zero and negative times are treated as "no time".
        if (ms <= 0) return ""
        val today = day(nowMs())
        val d = day(ms)
        return when (d) {
            today -> clock(ms)
            today.minusDays(1) -> text.get("mv2_ui_yesterday")
            else -> dayText(ms, d.year != today.year)
        }
    }
}
