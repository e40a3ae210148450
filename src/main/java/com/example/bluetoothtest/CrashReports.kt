package com.example.bluetoothtest

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * Last-resort diagnostics for exceptions that escape the app thread.
 *
 * Reports are written on-device at crash time and only leave it through an
 * explicit user share action.
 */
object CrashReports {
    private const val PREFS = "crash_reports"
    private const val KEY_ENABLED = "enabled"
    private const val DIR = "crash_reports"
    private const val PENDING = "pending.txt"
    private const val SHOWN = "shown.txt"
    const val MAX_REPORT_CHARS = 16_000
    const val MAX_FRAMES = 40
    const val MAX_CAUSES = 5
    const val MAX_MESSAGE = 200
    // Reports older than a week are deleted.
    const val KEEP_MS = 7 * 24 * 60 * 60 * 1000L

    // Lets debug builds switch crash reporting off; ignored in release builds.
    @Volatile var debugDisabled: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    fun dir(context: Context): File =
        File(context.applicationContext.filesDir, DIR)

    /**
     * Failing to read preferences counts as enabled.
     */
    fun enabled(context: Context): Boolean = !debugDisabled &&
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true)
        }.getOrDefault(true)

    fun disable(context: Context) {
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, false).apply()
        }
        discard(dir(context))
    }

    fun install(context: Context) {
        // A handler installed earlier stays in place after disable(). At crash time only
        // debugDisabled is checked.
        if (!enabled(context)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A second install must preserve whichever handler is already active
        // instead of making this object call itself as its own previous one.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(
            Handler(dir(context), previous, ::deviceHeader),
        )
    }

    fun format(
        threadName: String,
        error: Throwable,
        nowMs: Long,
        header: List<Pair<String, String>>,
    ): String {
        val out = StringBuilder()
        out.append("crash_report: v1\n")
        out.append("time_utc: ").append(utcMinute(nowMs)).append('\n')
        header.forEach { (k, v) -> out.append(k).append(": ").append(scrub(v)).append('\n') }
        out.append("thread: ").append(scrub(threadName)).append('\n')
        var cause: Throwable? = error
        val seen = HashSet<Throwable>()
        var depth = 0
        // depth <= MAX_CAUSES allows the top exception plus up to five causes, six blocks in all.
        // The seen set stops a cause chain that loops back on itself.
        while (cause != null && depth <= MAX_CAUSES && seen.add(cause)) {
            if (depth > 0) out.append("Caused by: ")
            out.append(cause.javaClass.name)
            cause.message?.let { out.append(": ").append(scrub(it).take(MAX_MESSAGE)) }
            out.append('\n')
            val frames = cause.stackTrace
            frames.take(MAX_FRAMES).forEach { frame ->
                out.append("  at ").append(frame.toString()).append('\n')
            }
            if (frames.size > MAX_FRAMES) {
                // For 55 frames, 40 are printed followed by "... 15 more".
                out.append("  ... ").append(frames.size - MAX_FRAMES).append(" more\n")
            }
            cause = cause.cause
            depth++
        }
        // The cap can cut the last line short.
        return out.toString().take(MAX_REPORT_CHARS)
    }

    /**
     * Removes identifiers and payload snippets seen in exception messages.
     * Not every possible secret shape is recognizable.
     */
    fun scrub(text: String): String {
        var s = text
        // Rules run in list order, each over the whole text. A UUID is matched first, before the
        // hex rule could split it into separate <hex> pieces.
        rules.forEach { (pattern, replacement) -> s = pattern.replace(s, replacement) }
        return s
    }

    @Throws(IOException::class)
    fun writePending(dir: File, report: String) {
        dir.mkdirs()
        // Overwrites any earlier pending report, so only the newest one is kept.
        File(dir, PENDING).writeText(report)
    }

    fun pending(dir: File): String? = runCatching {
        // Null when no report exists or it cannot be read.
        File(dir, PENDING).takeIf(File::isFile)?.readText()
    }.getOrNull()

    /** Moves the pending report aside so it is not offered again. */
    fun markShown(dir: File) {
        runCatching {
            val source = File(dir, PENDING)
            if (!source.isFile) return@runCatching
            val latest = File(dir, SHOWN)
            latest.delete()
            // If renaming fails, the pending file is still deleted so the prompt is not repeated.
            if (!source.renameTo(latest)) source.delete()
        }
    }

    /**
     * Prompts only when enabled, a report is pending, and no extra key starts
     * with "test_" or "debug_".
     */
    fun shouldPrompt(enabled: Boolean, pendingExists: Boolean, extraKeys: Set<String>): Boolean =
        enabled && pendingExists && extraKeys.none { it.startsWith("test_") || it.startsWith("debug_") }

    /** Most recent crash report, already scrubbed when it was written; expired ones are deleted. */
    fun latest(dir: File, nowMs: Long = System.currentTimeMillis()): String? = runCatching {
        (listOf(File(dir, PENDING), File(dir, SHOWN)))
            .filter(File::isFile)
            .forEach { file -> if (nowMs - file.lastModified() > KEEP_MS) file.delete() }
        (listOf(File(dir, PENDING), File(dir, SHOWN)))
            .filter(File::isFile)
            .maxByOrNull { file -> file.lastModified() }
            ?.readText()
    }.getOrNull()

    fun diagnosticsFallback(
        error: Throwable,
        dir: File,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        val failure = "Diagnostics failed: ${error.javaClass.simpleName}"
        // Uses the newer of the pending and shown reports. It adds nothing when neither exists or
        // both have expired.
        val crash = latest(dir, nowMs)?.let { "\n\nlast_crash:\n$it" }.orEmpty()
        return failure + crash
    }

    fun discard(dir: File) {
        runCatching {
            File(dir, PENDING).delete()
            File(dir, SHOWN).delete()
        }
    }

    private fun deviceHeader(): List<Pair<String, String>> = listOf(
        "app_version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})",
        "android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
    )

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe. Seconds are
     * dropped.
     */
    private fun utcMinute(nowMs: Long): String = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm'Z'",
        Locale.US,
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(nowMs))

    class Handler(
        private val dir: File,
        private val previous: Thread.UncaughtExceptionHandler?,
        private val header: () -> List<Pair<String, String>>,
        private val nowMs: () -> Long = System::currentTimeMillis,
    ) : Thread.UncaughtExceptionHandler {
        private val written = AtomicBoolean(false)

        override fun uncaughtException(thread: Thread, error: Throwable) {
            // Writes at most one report per handler.
            if (!debugDisabled && written.compareAndSet(false, true)) {
                // A failed write is swallowed so the previous handler still runs.
                runCatching {
                    writePending(dir, format(thread.name, error, nowMs(), header()))
                }
            }
            if (previous != null) previous.uncaughtException(thread, error)
            else {
                // Without a previous handler, end the process directly.
                Process.killProcess(Process.myPid())
                // Reached only if the process survives killProcess.
                exitProcess(10)
            }
        }
    }

    private val rules: List<Pair<Regex, String>> = listOf(
        Regex("https?://\\S+") to "<url>",
        Regex("[\\w.+-]+@[\\w-]+\\.[\\w.-]+") to "<email>",
        Regex("\\b[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\b") to "<uuid>",
        Regex("\\b[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5}\\b") to "<address>",
        Regex("(?:/storage|/sdcard|/data/user|/data/data|content:/)\\S*") to "<path>",
        // Quoted text is removed entirely rather than keeping a partial
        // payload.
        Regex("\"[^\"\\n]*\"") to "\"<text>\"",
        Regex("'[^'\\n]*'") to "'<text>'",
        // Long decimal and hexadecimal values are credential-shaped. Short
        // values may be exception codes that developers need to diagnose.
        Regex("\\b\\d{7,}\\b") to "<number>",
        Regex("\\b[0-9A-Fa-f]{8,}\\b") to "<hex>",
        // Opaque base64/base64url material can be a token without any of the
        // surrounding labels. Exclude word-shaped class names by requiring a
        // digit and enough continuous data to be credential-like.
        Regex("(?=[A-Za-z0-9+/=_-]*\\d)[A-Za-z0-9+/=_-]{20,}") to "<data>",
    )
}
