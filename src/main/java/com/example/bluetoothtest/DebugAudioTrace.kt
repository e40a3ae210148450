/*
 * Records 16-bit mono PCM chunks into a bounded queue that a background thread drains into a WAV
 * file and a per-chunk CSV index. After draining, the thread fills in the 44-byte WAV header with
 * the final sizes and writes a JSON summary. Callers get an instance from startIfRequested, call
 * record from any thread, may call invalidate, and must call close so the worker leaves its loop.
 * A dropped chunk, a sample count mismatch or an invalidation leaves the summary's finalized flag
 * false.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

// Bounded PCM trace for test-enabled media runs
internal class DebugAudioTrace private constructor(directory: File, session: String, role: String) : Closeable {
    /**
     * Holds its own copy of the PCM bytes. sampleStart is the running attempted-sample index at
     * record time, so dropped chunks show up as gaps in the CSV sample_start column.
     */
    private data class Chunk(
        val stage: String,
        val ptsUs: Long,
        val bytes: ByteArray,
        val sampleStart: Long,
        val atNs: Long,
        val trackFrame: Long?,
        val trackNs: Long?,
        val trackUnderruns: Int?
    )

    private val phase = "$session-audio-$role-${SystemClock.elapsedRealtimeNanos()}"
    private val open = AtomicBoolean(true)
    private val overflow = AtomicLong()
    private val attemptedSamples = AtomicLong()
    private val invalidReason = AtomicReference<String?>()
    /**
     * Holds at most 256 chunks. record never blocks on it; when the queue is full, the chunk is
     * counted in overflow instead.
     */
    private val queue = ArrayBlockingQueue<Chunk>(256)

    init {
        directory.mkdirs()
    }

    /**
     * The thread starts during construction. It is declared after queue and the mkdirs init block,
     * so both are ready before it runs.
     */
    private val worker = thread(name = "BenchmarkPcmTrace") {
        var writtenSamples = 0L
        var finishedNormally = false
        fun writeSummary(error: String?) {
            runCatching {
                val summary = JSONObject()
                    .put("schema", "benchmark-pcm-trace-v1")
                    .put("session", session)
                    .put("phase", phase)
                    .put("role", role)
                    .put("pid", Process.myPid())
                    .put("clock", "System.nanoTime")
                    // Receiver reports zero initial frames; sender has no AudioTrack position.
                    .put(
                        "audio_track_initial_written_frames",
                        if (role == "receiver") 0 else JSONObject.NULL
                    )
                    .put("sample_rate", 48000)
                    .put("channels", 1)
                    .put("sample_count", writtenSamples)
                    .put("attempted_samples", attemptedSamples.get())
                    .put("trace_overflow_chunks", overflow.get())
                    .put("finalized", finishedNormally)
                    .put("error", error ?: invalidReason.get() ?: JSONObject.NULL)
                    .put("wav", "$phase.wav")
                    .put("csv", "$phase.csv")
                    .put("scope", "Reference input or AudioTrack accepted PCM; not acoustic output or physical A/V sync")
                File(directory, "$phase-summary.json").writeText(summary.toString(2) + "\n")
            }.onFailure { Log.e("BluetoothVideo", "BENCHMARK audio summary write failed: $phase", it) }
        }
        val result = runCatching {
            RandomAccessFile(File(directory, "$phase.wav"), "rw").use { wav ->
                wav.setLength(0)
                // Reserves room for the header, which can only be written once the final sample
                // count is known.
                wav.write(ByteArray(44))
                BufferedWriter(OutputStreamWriter(FileOutputStream(File(directory, "$phase.csv")), Charsets.UTF_8)).use { csv ->
                    csv.appendLine("sample_start,sample_count,source_pts_us,stage,at_ns,audio_frame_position,audio_timestamp_ns,audio_underrun_count")
                    // Keeps draining after close until the queue is empty. The 100 ms poll timeout
                    // lets the loop notice that open has turned false.
                    while (open.get() || queue.isNotEmpty()) {
                        val chunk = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                        // The limit 0xFFFFFFDB plus 36 equals 0xFFFFFFFF. A chunk that would pass
                        // it fails the whole trace, and the failure is reported in the summary.
                        val dataSize = 2L * writtenSamples + chunk.bytes.size
                        // The RIFF size field (data size + 36) must fit in 32 bits.
                        require(dataSize <= 0xFFFF_FFDBL) { "PCM trace exceeds RIFF capacity" }
                        wav.write(chunk.bytes)
                        // Each sample is two bytes. record rejects odd counts, so nothing is lost
                        // in this division.
                        writtenSamples += chunk.bytes.size / 2
                        csv.appendLine("${chunk.sampleStart},${chunk.bytes.size / 2},${chunk.ptsUs},${chunk.stage},${chunk.atNs},${chunk.trackFrame ?: ""},${chunk.trackNs ?: ""},${chunk.trackUnderruns ?: ""}")
                    }
                }
                wav.seek(0)
                wav.write("RIFF".toByteArray(Charsets.UTF_8))
                // For example, 48,000 samples give 96,000 data bytes and a RIFF size of 96,036.
                wav.writeLittleEndian(36L + 2L * writtenSamples, 4)
                wav.write("WAVEfmt ".toByteArray(Charsets.UTF_8))
                wav.writeLittleEndian(16, 4)
                wav.writeLittleEndian(1, 2)
                wav.writeLittleEndian(1, 2)
                wav.writeLittleEndian(48000L, 4)
                // The byte rate is 48,000 samples times 1 channel times 2 bytes. It is followed by
                // a block align of 2 and 16 bits per sample.
                wav.writeLittleEndian(96000L, 4)
                wav.writeLittleEndian(2, 2)
                wav.writeLittleEndian(16, 2)
                wav.write("data".toByteArray(Charsets.UTF_8))
                wav.writeLittleEndian(2L * writtenSamples, 4)
                // True only if no chunk overflowed, every attempted sample reached the file and
                // nobody called invalidate.
                finishedNormally = overflow.get() == 0L &&
                    writtenSamples == attemptedSamples.get() &&
                    invalidReason.get() == null
            }
        }
        // A summary is written on both paths. On failure it carries the exception message, or the
        // class name when there is no message.
        result.fold(
            onSuccess = { writeSummary(null) },
            onFailure = { writeSummary(it.message ?: it.javaClass.simpleName) }
        )
    }

    init {
        Log.i("BluetoothVideo", "BENCHMARK audio trace armed: phase=$phase clock=System.nanoTime pid=${Process.myPid()}")
    }

    @Synchronized
    fun record(
        stage: String,
        ptsUs: Long,
        bytes: ByteArray,
        offset: Int = 0,
        count: Int = bytes.size,
        trackFrame: Long? = null,
        trackNs: Long? = null,
        trackUnderruns: Int? = null
    ) {
        // Calls made after close are ignored, as are empty ranges.
        if (!open.get() || count <= 0) return
        require(offset >= 0 && count % 2 == 0 && offset + count <= bytes.size)
        // The count advances even if the offer below fails. The written total then falls short of
        // attemptedSamples, which marks the trace as not finalized.
        val start = attemptedSamples.getAndAdd(count / 2L)
        if (!queue.offer(Chunk(stage, ptsUs, bytes.copyOfRange(offset, offset + count), start, System.nanoTime(), trackFrame, trackNs, trackUnderruns))) {
            overflow.incrementAndGet()
        }
    }

    @Synchronized
    override fun close() {
        if (!open.getAndSet(false)) return
        // Waits at most two seconds. If the worker is still running, it goes on in the background
        // and still writes its files.
        runCatching { worker.join(2_000) }
        if (worker.isAlive) Log.i("BluetoothVideo", "BENCHMARK audio trace finalization still pending: $phase")
    }

    fun invalidate(reason: String) {
        // Only the first reason is kept, but every call is logged.
        invalidReason.compareAndSet(null, reason)
        Log.i("BluetoothVideo", "BENCHMARK audio trace invalid: phase=$phase reason=$reason")
    }

    companion object {
        fun startIfRequested(context: Context?, session: String?, role: String): DebugAudioTrace? =
            if (context == null || session.isNullOrBlank()) null else {
                // For example, "run 1/a" becomes "run_1_a", and the result is cut to 80
                // characters.
                val safeSession = session.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
                require(role == "sender" || role == "receiver")
                DebugAudioTrace(File(context.getExternalFilesDir(null), "media-traces"), safeSession, role)
            }
    }
}

private fun RandomAccessFile.writeLittleEndian(value: Long, bytes: Int) {
    // Writes the low byte first. For example, 96000 (0x17700) is written as 00 77 01 00.
    repeat(bytes) { write(((value ushr (8 * it)) and 0xFF).toInt()) }
}
