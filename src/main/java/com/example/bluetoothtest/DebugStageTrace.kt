/*
 * Records timestamped pipeline stage events for a session. Events go either to a
 * StageTraceBatcher, which handles batching and emission, or out as one JSON log row each when the
 * global legacyV1 flag was set at construction. record and close are synchronized on the instance.
 * close flushes the batcher or emits a final v1 row once, and records after that are dropped. All
 * instances share one daemon thread for the batcher's scheduled work.
 */
package com.example.bluetoothtest

import android.util.Log
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * Debug-only stage tracer. Each instance has its own scope; [record] hands
 * rows to a [StageTraceBatcher], or logs them directly as v1 rows when
 * [legacyV1] is set.
 */
internal class DebugStageTrace private constructor(
    private val session: String,
    private val role: String,
) : Closeable {
    /**
     * The construction time in nanoseconds, as a string, tells apart traces that share a session
     * and role.
     */
    private val scope = System.nanoTime().toString()
    /**
     * legacyV1 is read only here, so changing it later does not affect an existing instance. The
     * batcher's nanosecond delays go to the shared flush thread.
     */
    private val batcher = if (legacyV1) null else StageTraceBatcher(
        session = session,
        scope = scope,
        role = role,
        pid = android.os.Process.myPid(),
        emit = { Log.i("BluetoothVideo", it) },
        schedule = { delayNs, task -> flushTimer.schedule(task, delayNs, TimeUnit.NANOSECONDS) },
    )
    /**
     * Counts v1 rows per instance, and is pre-incremented so the first row carries 1.
     */
    private var sequence = 0L
    private var closed = false

    @Synchronized
    fun record(
        stage: String,
        presentationTimeUs: Long,
        payloadBytes: Int = 0,
        nowNs: Long = System.nanoTime(),
        extra: Map<String, Any?>? = null,
    ) {
        if (closed) return
        val batch = batcher
        if (batch != null) batch.record(stage, presentationTimeUs, payloadBytes, nowNs, extra)
        else emitV1(stage, presentationTimeUs, payloadBytes, nowNs, false, extra)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        val batch = batcher
        if (batch != null) batch.close() else emitV1("final", 0L, 0, System.nanoTime(), true, null)
        closed = true
    }

    private fun emitV1(stage: String, ptsUs: Long, bytes: Int, atNs: Long, final: Boolean, extra: Map<String, Any?>?) {
        val row = JSONObject()
            .put("session", session).put("scope", scope).put("role", role).put("direction", StageTraceBatcher.direction(role, stage)).put("pid", android.os.Process.myPid())
            .put("clock", "System.nanoTime").put("sequence", ++sequence).put("stage", stage)
            .put("pts_us", ptsUs).put("at_ns", atNs).put("bytes", bytes).put("final", final)
        // Extra keys never overwrite the standard fields.
        extra?.forEach { (key, value) -> if (!row.has(key)) row.put(key, value) }
        Log.i("BluetoothVideo", "BENCHMARK stage v1 $row")
    }

    companion object {
        @Volatile
        var legacyV1 = false
        /**
         * The single thread is created on first use, and because it is a daemon it does not keep
         * the process alive.
         */
        private val flushTimer by lazy { ScheduledThreadPoolExecutor(1, ThreadFactory { Thread(it, "stage-trace-flush").apply { isDaemon = true } }) }
        /**
         * A null or blank session yields null, and callers then trace nothing.
         */
        fun startIfRequested(session: String?, role: String): DebugStageTrace? = session?.takeIf(String::isNotBlank)?.let { DebugStageTrace(it, role) }
    }
}
