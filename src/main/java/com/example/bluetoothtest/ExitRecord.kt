package com.example.bluetoothtest

/**
 * One normalized process-exit record. [sessionActive] is true when the exit
 * occurred while a session was still running.
 */
data class ExitRecord(
    val timestampMs: Long,
    val pid: Int,
    val reason: Int,
    val description: String,
    val importance: Int,
    val rssKb: Long,
    val sessionActive: Boolean
) {
    /**
     * Derived on every access. As a body property it is not part of equals, hashCode or copy.
     */
    val cause: ExitCause get() = ExitCause.of(reason)

    /**
     * Single benchmark-log line with a grep-able `process_exit:` prefix.
     */
    fun benchmarkLine(): String =
        "process_exit: ${ProcessExitReport.reasonName(reason)} | " +
            "${description.replace('|', '/').replace('\n', ' ').take(120)} | " +
            "importance=$importance | rss_kb=$rssKb | session_active=$sessionActive | t=$timestampMs"

    /** User notice describing the exit. */
    fun userText(): String = ProcessExitReport.userText(this)
}
