package com.example.bluetoothtest

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

/**
 * Records one voice note at a time to a private AAC/M4A file in the app cache, then hands back the
 * finished bytes and discards the file.
 */
class VoiceNoteRecorder(
    private val context: Context,
) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedMs: Long = 0

    fun elapsedMs(): Long = recorder?.let { SystemClock.elapsedRealtime() - startedMs } ?: 0L

    val recording: Boolean get() = recorder != null

    /**
     * Starts recording from the microphone. [onMaxDuration] fires when the recorder reaches its
     * hard limit. Returns false if a recording is already running or MediaRecorder could not start.
     */
    fun start(onMaxDuration: () -> Unit): Boolean {
        if (recorder != null) return false
        // Every note reuses one cache file name, so any leftover from an earlier note is deleted
        // before recording.
        val out = File(context.cacheDir, "sf-voice-note.m4a").apply { delete() }
        var created: MediaRecorder? = null
        val ok =
            runCatching {
                val r = MediaRecorder().also { created = it }
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioChannels(1)
                r.setAudioSamplingRate(16_000)
                r.setAudioEncodingBitRate(24_000)
                // MAX_MS is 120_000 and fits in an Int. Reaching it fires the info listener below.
                r.setMaxDuration(VoiceNoteGesture.MAX_MS.toInt())
                r.setOutputFile(out.absolutePath)
                r.setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onMaxDuration()
                }
                r.prepare()
                r.start()
                r
            }.onFailure { runCatching { created?.release() } }.getOrNull() ?: return false
        recorder = ok
        file = out
        startedMs = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Stops and returns the recording with its duration, or null if it was discarded or nothing was
     * captured. The audio file is wiped from disk either way.
     */
    fun finish(keep: Boolean): Pair<ByteArray, Long>? {
        val r = recorder ?: return null
        // Cleared before stop, so recording reads false and a repeated finish returns null even if
        // stop or release throws.
        recorder = null
        val heldMs = SystemClock.elapsedRealtime() - startedMs
        val stopped =
            runCatching { r.stop() }
                .isSuccess // stop() throws if no valid audio was captured
        // Released whether or not stop succeeded.
        runCatching { r.release() }
        val f = file.also { file = null }
        val bytes =
            if (keep && stopped && f != null && f.exists()) {
                runCatching { f.readBytes() }.getOrNull()
            } else {
                null
            }
        f?.let { AttachmentPreparer.wipeFile(it) }
        // An empty file counts as nothing captured.
        return bytes?.takeIf { it.isNotEmpty() }?.let { it to heldMs }
    }
}
