/*
 * Records the opening output of an HC encoder for offline checks: each raw encoder buffer and each
 * access unit is saved as a numbered file, and each file gets a JSON entry with its size and
 * SHA-256. startIfRequested builds the capture directory and manifest header. The encoder path
 * then feeds onEncoderBuffer and onAccessUnit until finish writes manifest.json. finish runs once,
 * either after 30 access units, on the first failed write, or when the caller ends the capture.
 * All mutating methods are synchronized on the instance, and finished is volatile so it can be
 * read without the lock.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug-only capture of the first encoder buffers (raw, with codec config) and access units,
 * written to files together with a JSON manifest.
 */
class HcTestVectorCapture private constructor(
    private val directory: File,
    private val manifest: JSONObject
) {
    /**
     * Each counter is used for the file name and then incremented, so names start at raw-000 and
     * au-000 and double as the totals logged by finish.
     */
    private var rawIndex = 0
    private var auIndex = 0
    private val files = JSONArray()

    @Volatile
    var finished = false
        private set

    @Synchronized
    fun onEncoderBuffer(bytes: ByteArray, codecConfig: Boolean, encoderKeyFlag: Boolean, presentationTimeUs: Long) {
        // Once finished, or after 40 raw buffers, later buffers are silently dropped and nothing
        // is recorded.
        if (finished || rawIndex >= MAX_RAW_BUFFERS) {
            return
        }
        val name = "raw-%03d.bin".format(rawIndex++)
        write(
            name,
            bytes,
            JSONObject()
                .put("kind", "encoder_buffer")
                .put("codecConfig", codecConfig)
                .put("encoderKeyFlag", encoderKeyFlag)
                .put("ptsUs", presentationTimeUs)
        )
    }

    /**
     * @return true once [SECOND_KEY_AFTER] access units have been captured, so the caller
     *   can request a second key frame within the capture.
     */
    @Synchronized
    fun onAccessUnit(
        payload: ByteArray,
        keyFrame: Boolean,
        presentationTimeUs: Long,
        codedSize: Pair<Int, Int>?
    ): Boolean {
        if (finished) {
            return false
        }
        // The counter is incremented before the checks below, so it already counts this unit when
        // the limit and return value are evaluated.
        val name = "au-%03d.bin".format(auIndex++)
        val entry = JSONObject()
            .put("kind", "access_unit")
            .put("keyFrame", keyFrame)
            .put("ptsUs", presentationTimeUs)
        if (codedSize != null) {
            entry.put("codedWidth", codedSize.first).put("codedHeight", codedSize.second)
        }
        write(name, payload, entry)
        // At the 30th access unit the capture completes by itself.
        if (auIndex >= MAX_ACCESS_UNITS) {
            finish("complete")
        }
        // This is true on exactly one call. For example, writing au-014 raises auIndex to 15,
        // which equals SECOND_KEY_AFTER.
        return auIndex == SECOND_KEY_AFTER
    }

    @Synchronized
    fun finish(outcome: String) {
        // Only the first outcome is kept. A write failure after completion, or a second caller
        // finish, changes nothing.
        if (finished) {
            return
        }
        finished = true
        manifest.put("outcome", outcome).put("files", files)
        // A failed manifest write is ignored, and the log line below is still emitted.
        runCatching {
            File(directory, "manifest.json").writeText(manifest.toString(2))
        }
        Log.i(
            "BluetoothVideo",
            "BENCHMARK hc_vectors: dir=${directory.absolutePath} | outcome=$outcome | aus=$auIndex | raw=$rawIndex"
        )
    }

    private fun write(name: String, bytes: ByteArray, entry: JSONObject) {
        // The entry is added only after the file bytes are written. Any failure in writing or
        // hashing ends the whole capture, with the exception class name as the outcome.
        runCatching {
            File(directory, name).writeBytes(bytes)
            files.put(
                entry.put("file", name).put("bytes", bytes.size).put("sha256", sha256(bytes))
            )
        }.onFailure { error ->
            finish("write_failed: ${error.javaClass.simpleName}")
        }
    }

    companion object {
        /** Name of the extra that requests a capture. */
        const val EXTRA = "test_hc_vectors"

        /** Access unit count after which a second key frame is requested. */
        const val SECOND_KEY_AFTER = 15
        const val MAX_ACCESS_UNITS = 30
        const val MAX_RAW_BUFFERS = 40

        /**
         * The flag is volatile so that a value set on one thread is seen by startIfRequested on
         * another.
         */
        @Volatile
        var requested = false

        /**
         * Returns a capture only for an explicitly requested HC stream in a debug build.
         */
        fun startIfRequested(
            context: Context,
            codec: VideoCodec,
            settings: VideoSettings,
            bitrateMode: Int?,
            rawInput: Boolean
        ): HcTestVectorCapture? {
            // A capture is returned only in a debug build, when it has been requested, and for an
            // HC codec.
            if (!BuildConfig.DEBUG || !requested || !codec.isHcCodec) {
                return null
            }
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "c2.a:b" turns into "c2.a_b".
            val safeEncoder = codec.encoderName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val root = context.getExternalFilesDir(null) ?: return null
            val directory = File(
                root,
                "hc-vectors/${VideoCodecMap.label(codec.protocolId)}_${safeEncoder}_" +
                    "${settings.resolution.width}x${settings.resolution.height}_" +
                    "${System.currentTimeMillis()}"
            )
            // mkdirs also returns false when the directory already exists. The millisecond
            // timestamp keeps names distinct across runs.
            if (!directory.mkdirs()) {
                return null
            }
            val manifest = JSONObject()
                .put("format", "meshlive-hc-vectors-1")
                .put("codec", VideoCodecMap.label(codec.protocolId))
                .put("codecId", codec.protocolId)
                .put("encoder", codec.encoderName)
                .put("hardware", codec.hardwareAccelerated)
                .put("profile", codec.profile ?: JSONObject.NULL)
                .put("level", codec.level ?: JSONObject.NULL)
                .put("width", settings.resolution.width)
                .put("height", settings.resolution.height)
                .put("fps", settings.fps)
                .put("bitrateBps", settings.bitRate)
                .put("bitrateMode", HcBitrateModes.label(bitrateMode))
                .put("input", if (rawInput) "raw" else "camera")
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("sdk", Build.VERSION.SDK_INT)
            return HcTestVectorCapture(directory, manifest)
        }

        fun sha256(bytes: ByteArray): String {
            // Each byte is written as two lowercase hex digits, giving 64 characters.
            return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}
