package com.example.bluetoothtest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gathers one [DebugStageTrace]'s rows into "BENCHMARK stage v2" lines: a line holds up to
 * [MAX_ROWS] rows, and a batch that stays smaller goes out [FLUSH_DELAY_NS] after its first row,
 * so tracing costs one log call per batch rather than one per frame.
 */
internal class StageTraceBatcher(
    private val session: String,
    private val scope: String,
    private val role: String,
    private val pid: Int,
    private val emit: (String) -> Unit,
    private val schedule: (delayNs: Long, task: Runnable) -> Unit,
) {
    private val rows = ArrayList<JSONObject>()
    private var sequence = 0L
    private var flushScheduled = false
    private var closed = false

    @Synchronized
    fun record(stage: String, ptsUs: Long, bytes: Int, atNs: Long, extra: Map<String, Any?>?) {
        if (closed) return
        val row = JSONObject()
            .put("sequence", ++sequence).put("stage", stage).put("direction", direction(role, stage))
            .put("pts_us", ptsUs).put("at_ns", atNs).put("bytes", bytes)
        // Extra keys never overwrite the standard fields.
        extra?.forEach { (key, value) -> if (!row.has(key)) row.put(key, value) }
        rows += row
        if (rows.size >= MAX_ROWS) {
            flush(false)
        } else if (!flushScheduled) {
            flushScheduled = true
            schedule(FLUSH_DELAY_NS) { synchronized(this) { if (!closed) flush(false) } }
        }
    }

    /** Sends what is gathered as the final line; later rows are dropped. */
    @Synchronized
    fun close() {
        if (closed) return
        flush(true)
        closed = true
    }

    private fun flush(final: Boolean) {
        flushScheduled = false
        if (rows.isEmpty() && !final) return
        val line = JSONObject()
            .put("session", session).put("scope", scope).put("role", role).put("pid", pid)
            .put("clock", "System.nanoTime").put("rows", JSONArray(rows)).put("final", final)
        rows.clear()
        emit("BENCHMARK stage v2 $line")
    }

    companion object {
        private const val MAX_ROWS = 32
        private const val FLUSH_DELAY_NS = 1_000_000_000L

        /** "receive" for the decoding side of a stream, "send" for the capturing and encoding side. */
        fun direction(role: String, stage: String): String =
            if (listOf(role, stage).any { it.contains("decod") || it.contains("receiv") }) "receive" else "send"
    }
}
