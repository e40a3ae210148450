/*
 * Records each encoded frame of one session as a CSV row and an IVF frame under the app's external
 * files in media-traces, then writes a JSON summary on close. startIfRequested cleans up the
 * session name and role, and returns null when no usable name is given. The constructor deletes
 * any files from the same phase and writes the CSV header. Callers feed frames through record and
 * may attach metadata with setRawTimeline and setCodecFormat; metadata set before close goes into
 * the summary. All public methods are synchronized, so the counters, the bitrate window and the
 * metadata share one lock.
 */
package com.example.bluetoothtest

import android.content.Context
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/** Trace capture of encoded frames to CSV, IVF and a JSON summary; only started when a session name is requested. */
class DebugMediaTrace private constructor(
  baseDir: File,
  private val sessionName: String,
  private val role: String,
  private val codecId: Int,
  private val width: Int,
  private val height: Int,
  private val fps: Int,
  private val encoderName: String?,
) : Closeable {
  private val closed = AtomicBoolean(false)
  /**
   * The phase ends with elapsed-realtime nanoseconds, so repeated sessions with the same name and
   * role get distinct file names.
   */
  private val phase = "$sessionName-$role-${SystemClock.elapsedRealtimeNanos()}"
  private val csvFile = File(baseDir, "$phase.csv")
  private val ivfFile = File(baseDir, "$phase.ivf")
  private val summaryFile = File(baseDir, "$phase-summary.json")
  private val csv: BufferedWriter
  private val ivf: TraceIvfWriter
  private var frameId = 0L
  private var encodedBytes = 0L
  /**
   * Holds the frames whose pts fall within one second of the latest frame; it is used only for the
   * rolling bitrate column.
   */
  private val bitRateWindow = ArrayDeque<WindowFrame>()
  private var rawTimeline: JSONObject? = null
  private var codecFormat: JSONObject? = null

  init {
    baseDir.mkdirs()
    // Clears any earlier files of this phase before fresh writers open them.
    csvFile.delete()
    ivfFile.delete()
    summaryFile.delete()
    csv =
      BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)
    csv.appendLine(
      "frame_id,pts_us,frame_type,qp,bytes,encode_ms,requested_bitrate," +
        "rolling_actual_bitrate,sha256,integrity",
    )
    ivf = TraceIvfWriter(ivfFile, codecId, width, height, fps)
    Log.i(TAG, "Media trace armed: ${csvFile.absolutePath}")
  }

  @Synchronized
  fun record(
    presentationTimeUs: Long,
    flags: Int,
    payload: ByteArray,
    qp: Int?,
    pictureType: Int?,
    encodeLatencyMs: Double?,
    requestedBitrate: Int?,
    integrity: String,
  ) {
    // Calling record after close throws IllegalStateException instead of writing to closed
    // writers.
    check(!closed.get()) { "Media trace is closed" }
    frameId += 1
    encodedBytes += payload.size
    bitRateWindow.addLast(WindowFrame(presentationTimeUs, payload.size))
    // Drops frames more than one second older than the current one but always keeps the newest, so
    // first() below always has an element.
    while (
      bitRateWindow.size > 1 &&
      presentationTimeUs - bitRateWindow.first().presentationTimeUs > BITRATE_WINDOW_US
    ) {
      bitRateWindow.removeFirst()
    }
    // The window spans from the oldest pts to the newest pts plus one frame interval, and is never
    // shorter than one interval. For example, at 30 fps with three 1000-byte frames at 0, 33333
    // and 66666 us, the duration is 66666 + 33333 = 99999 and the bitrate is 3000 * 8_000_000 /
    // 99999 = 240002 bits/s.
    val windowDurationUs = max(
      BITRATE_WINDOW_US / fps,
      presentationTimeUs - bitRateWindow.first().presentationTimeUs + BITRATE_WINDOW_US / fps,
    )
    val windowBytes = bitRateWindow.sumOf { it.bytes }
    val rollingBitrate = windowBytes * 8_000_000L / windowDurationUs
    // Hashes the payload as received, giving each frame a lowercase hex fingerprint.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(payload).toHex()
    csv.appendLine(
      listOf(
        frameId.toString(),
        presentationTimeUs.toString(),
        pictureTypeLabel(pictureType, flags),
        qp?.toString() ?: "",
        payload.size.toString(),
        encodeLatencyMs?.let { String.format(Locale.US, "%.3f", it) } ?: "",
        requestedBitrate?.toString() ?: "",
        rollingBitrate.toString(),
        sha256,
        integrity,
      ).joinToString(","),
    )
    // Passes the zero-based index (frameId - 1) to the IVF writer, while the CSV uses the
    // one-based frameId.
    ivf.writeFrame(payload, frameId - 1L)
    // Flushes the CSV every 30 frames, so a crash loses only the rows written since the last
    // flush.
    if (frameId % FLUSH_EVERY_FRAMES == 0L) {
      csv.flush()
    }
  }

  @Synchronized
  fun setRawTimeline(
    file: String,
    fixtureFrames: Long,
    originPtsUs: Long,
    endPtsExclusiveUs: Long,
  ) {
    check(!closed.get()) { "Media trace is closed" }
    // Requires a positive frame count and an end that is not before the origin; otherwise it
    // throws IllegalArgumentException.
    require(fixtureFrames > 0 && endPtsExclusiveUs >= originPtsUs)
    rawTimeline =
      JSONObject()
        .put("file", file)
        .put("fixture_frames", fixtureFrames)
        .put("origin_pts_us", originPtsUs)
        .put("end_pts_exclusive_us", endPtsExclusiveUs)
  }

  @Synchronized
  fun setCodecFormat(format: MediaFormat) {
    val observed = JSONObject().put("format", format.toString())
    for (key in listOf("color-range", "color-standard", "color-transfer")) {
      // Each color key becomes its integer value, or JSON null when the key is absent or cannot be
      // read as an integer.
      val value =
        if (format.containsKey(key)) runCatching { format.getInteger(key) }.getOrNull() else null
      observed.put(key, value ?: JSONObject.NULL)
    }
    codecFormat = observed
  }

  @Synchronized
  override fun close() {
    // Only the first close finalizes; later calls return at once.
    if (!closed.compareAndSet(false, true)) return
    var finalized = true
    // finalized records whether both writers closed without error. The summary is written either
    // way, and a failure writing the summary is swallowed.
    runCatching { csv.close() }.onFailure { finalized = false }
    runCatching { ivf.close() }.onFailure { finalized = false }
    runCatching {
      summaryFile.writeText(
        JSONObject()
          .put("session", sessionName)
          .put("role", role)
          .put("pid", android.os.Process.myPid())
          .put("phase", phase)
          .put("width", width)
          .put("height", height)
          .put("fps", fps)
          .put("finalized", finalized)
          .put("raw_timeline", rawTimeline ?: JSONObject.NULL)
          .put("codec_format", codecFormat ?: JSONObject.NULL)
          .put("codec", if (codecId == 3) "av1" else "vp9")
          .put("encoder_name", encoderName ?: JSONObject.NULL)
          .put("frames", frameId)
          .put("encoded_bytes", encodedBytes)
          .put("csv", csvFile.name)
          .put("ivf", ivfFile.name)
          .toString(2) + "\n",
      )
    }
  }

  /**
   * An explicit picture type takes precedence. Otherwise a frame whose flags have bit value 2 set
   * is labelled I, and every other frame is labelled delta.
   */
  private fun pictureTypeLabel(pictureType: Int?, flags: Int): String =
    when (pictureType) {
      1 -> "I"
      2 -> "P"
      3 -> "B"
      else -> if (
        flags and 2 != 0
      ) "I" else "delta"
    }

  private fun ByteArray.toHex(): String =
    joinToString("") { String.format("%02x", it.toInt() and 0xff) }

  private data class WindowFrame(val presentationTimeUs: Long, val bytes: Int)

  companion object {
    private const val TAG = "BluetoothVideo"
    private const val FLUSH_EVERY_FRAMES = 30L
    private const val BITRATE_WINDOW_US = 1_000_000L

    fun startIfRequested(
      context: Context,
      requestedSessionName: String?,
      role: String,
      codecId: Int,
      width: Int,
      height: Int,
      fps: Int,
      encoderName: String? = null,
    ): DebugMediaTrace? {
      val name = requestedSessionName ?: return null
      // Replaces every character other than letters, digits, underscore, dot and dash with an
      // underscore, then caps the length, so the name works in file names.
      val safeName = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
      // Blank only when the requested name was empty, because spaces have already become
      // underscores; an empty name yields no trace.
      if (safeName.isBlank()) return null
      val safeRole = role.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(40)
      return DebugMediaTrace(
        File(context.getExternalFilesDir(null), "media-traces"),
        safeName,
        safeRole,
        codecId,
        width,
        height,
        fps,
        encoderName,
      )
    }
  }
}
