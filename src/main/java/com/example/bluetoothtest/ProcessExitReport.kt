/*
 * Tracks why earlier runs of this app's process ended, using Android's exit history from API 30
 * onward. recordAtStart reads records newer than a timestamp marker stored in shared preferences.
 * It logs each new record, moves the marker forward and merges the records into an in-memory list
 * of at most eight, which lastUnexpected searches. readSince reads again later using the context
 * saved at start. markSession stores the current pid so that a later read can flag the record of a
 * process that ended while marked. reasonName and userText turn the numeric reason code into a
 * label or a sentence.
 */
package com.example.bluetoothtest

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.util.Log

/**
 * Exit reasons Android has recorded for this app. New records are logged once and kept in
 * memory.
 */
object ProcessExitReport {
    /**
     * Holds the newest timestamp already reported. Records at or before it are skipped on the next
     * start.
     */
    private const val KEY_LAST_READ = "exit_report_last_ms"
    private const val KEY_SESSION_PID = "exit_report_session_pid"
    private const val MAX_RECORDS = 8

    /**
     * The two fields below are volatile so that values written by recordAtStart are visible to
     * readSince and lastUnexpected on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var latest: List<ExitRecord> = emptyList()

    /**
     * Reads every unseen exit record, persists them to logcat, advances the marker, and
     * returns the fresh records (empty when the system keeps no history below API 30).
     */
    fun recordAtStart(context: Context): List<ExitRecord> {
        appContext = context.applicationContext
        val preferences = prefs(context)
        // For example, with a stored marker of 1000 and records at 1200, 900 and 1100, select
        // returns [1200, 1100] and the marker moves to 1200. With no new records the marker stays
        // put, and 0 means everything counts as new.
        val since = preferences.getLong(KEY_LAST_READ, 0L)
        val fresh = read(context, since)
        if (fresh.isNotEmpty()) {
            preferences.edit()
                .putLong(KEY_LAST_READ, fresh.maxOf { it.timestampMs })
                .apply()
            fresh.forEach { logLine(it.benchmarkLine()) }
        }
        // Merging keeps records from earlier calls in this process. Pairs with the same pid and
        // timestamp collapse to one, and the list stays newest first, trimmed to MAX_RECORDS.
        latest = (fresh + latest)
            .distinctBy { it.pid to it.timestampMs }
            .sortedByDescending { it.timestampMs }
            .take(MAX_RECORDS)
        return fresh
    }

    /** Exit records newer than [sinceMs] that the system still holds. */
    fun readSince(sinceMs: Long): List<ExitRecord> {
        // Until recordAtStart has stored a context, this returns an empty list rather than
        // failing.
        val context = appContext ?: return emptyList()
        return read(context, sinceMs)
    }

    /** Newest record from the drained batch that is not a normal self-exit. */
    fun lastUnexpected(): ExitRecord? = firstUnexpected(latest)

    /**
     * The list is expected newest first, so this returns the most recent record whose cause is not
     * SELF, or null when there is none.
     */
    internal fun firstUnexpected(records: List<ExitRecord>): ExitRecord? =
        records.firstOrNull { it.cause != ExitCause.SELF }

    /** Stamps [Process.myPid] as the in-session process; [active] = false clears the mark. */
    fun markSession(context: Context, active: Boolean) {
        // Call recordAtStart before marking a new session active. Otherwise the previous process's
        // pid is overwritten before read can match it. Failures are swallowed.
        runCatching {
            prefs(context).edit().putInt(
                KEY_SESSION_PID,
                if (active) Process.myPid() else 0
            ).apply()
        }
    }

    private fun read(context: Context, sinceMs: Long): List<ExitRecord> {
        // Below API 30, and on any exception inside, the result is an empty list.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        return runCatching {
            val activityManager = context.getSystemService(ActivityManager::class.java)
                ?: return emptyList()
            // A stored 0 means no session is marked, so no record is flagged in that case.
            val sessionPid = prefs(context).getInt(KEY_SESSION_PID, 0)
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, MAX_RECORDS)
                .map { info ->
                    ExitRecord(
                        timestampMs = info.timestamp,
                        pid = info.pid,
                        reason = info.reason,
                        description = info.description.orEmpty(),
                        importance = info.importance,
                        rssKb = info.rss,
                        sessionActive = sessionPid != 0 && sessionPid == info.pid
                    )
                }
                .let { select(it, sinceMs) }
        }.getOrDefault(emptyList())
    }

    /** Records newer than [sinceMs], newest first. */
    internal fun select(records: List<ExitRecord>, sinceMs: Long): List<ExitRecord> =
        records.filter { it.timestampMs > sinceMs }.sortedByDescending { it.timestampMs }

    /** Name of an ApplicationExitInfo reason code. */
    internal fun reasonName(reason: Int): String = when (reason) {
        0 -> "UNKNOWN"
        1 -> "EXIT_SELF"
        2 -> "SIGNALED"
        3 -> "LOW_MEMORY"
        4 -> "CRASH"
        5 -> "CRASH_NATIVE"
        6 -> "ANR"
        7 -> "INITIALIZATION_FAILURE"
        8 -> "PERMISSION_CHANGE"
        9 -> "EXCESSIVE_RESOURCE_USAGE"
        10 -> "USER_REQUESTED"
        11 -> "USER_STOPPED"
        12 -> "DEPENDENCY_DIED"
        13 -> "OTHER"
        14 -> "FREEZER"
        15 -> "PACKAGE_STATE_CHANGE"
        16 -> "PACKAGE_UPDATED"
        else -> "REASON_$reason"
    }

    /** One plain-language sentence describing [record]. */
    internal fun userText(record: ExitRecord): String {
        // The suffix is added only for causes that can interrupt a running session. Self-exit,
        // start failure, permission and package changes never get it.
        val during = if (record.sessionActive) " while a call or stream was running" else ""
        return when (record.reason) {
            6 ->
                "The app stopped responding$during."
            3 ->
                "Android stopped the app to free memory$during."
            9 ->
                "Android stopped the app for using too much battery or memory$during."
            4,
            5 ->
                "The app crashed$during."
            10 ->
                "You (or Android's Active apps list) stopped the app$during."
            14 ->
                "Android froze the app to save battery$during."
            2,
            12 ->
                "The system ended the app$during."
            1 ->
                "The app closed itself."
            7 ->
                "The app failed to start."
            8 ->
                "The app restarted because a permission was changed in Settings."
            15,
            16 ->
                "The app restarted because it was updated or changed."
            // A non-blank system description is appended in parentheses, and a blank one adds
            // nothing.
            13 ->
                "The phone's system stopped the app$during." +
                    record.description.takeIf { it.isNotBlank() }?.let { " (${it})" }.orEmpty()
            11 ->
                "The app was stopped because its user profile was stopped$during."
            else -> "The app stopped for an unknown reason$during."
        }
    }

    /**
     * Every method here reads and writes this same preferences file, whichever Context it is
     * given.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("bluetooth_video_ui", Context.MODE_PRIVATE)

    private fun logLine(line: String) {
        try {
            Log.i("BluetoothVideo", "BENCHMARK $line")
        } catch (_: RuntimeException) {
            // Logging is best-effort.
        }
    }
}
