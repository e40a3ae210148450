package com.example.bluetoothtest

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.io.Closeable
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class CameraVideoEncoder(
    private val videoCodec: VideoCodec,
    private val settings: VideoSettings,
    /** Non-null means raw input is fed from this debug file instead of a surface. */
    private val debugRawInputFile: File?,
    private val usesNativeEncoder: Boolean,
    /** BITRATE_MODE_* to request, or null to leave the codec default. */
    private val activeBitrateMode: Int?
) : Closeable {
    // Read across threads.
    @Volatile private var activeEncoderName = ""

    private companion object

    /** Reads an integer format value, falling back to a float value; null if absent or unreadable. */
    private fun benchReadbackIntOf(format: MediaFormat?, key: String): Int? {
        if (format == null || !format.containsKey(key)) return null
        // getInteger throws when the value is stored as a float, so a float entry falls through to
        // the truncating read below, e.g. 29.97 becomes 29.
        val intValue = runCatching { format.getInteger(key) }.getOrNull()
        if (intValue != null) return intValue
        return runCatching { format.getFloat(key).toInt() }.getOrNull()
    }

    /**
     * Logs a BENCHMARK encoder_capabilities v1 line: the encoder path and
     * features, the negotiated stride/slice-height and other relevant format
     * keys, and the vendor parameters. Best-effort reads; a failed read drops
     * or marks the field, and any other failure yields a short error line.
     */
    private fun logEncoderCapabilities(encoder: MediaCodec) {
        val line = runCatching {
            val caps = encoder.codecInfo.getCapabilitiesForType(videoCodec.mimeType)
            val family = when {
                // An empty or unrecognised name maps to "other".
                activeEncoderName.startsWith("OMX.", ignoreCase = true) -> "omx"
                activeEncoderName.startsWith("c2.", ignoreCase = true) -> "codec2"
                else -> "other"
            }
            // Vendor parameter APIs exist only from API 31, so older devices log a string in place
            // of an array.
            val vendor: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    JSONArray().apply {
                        // Sorting keeps the list order stable between runs, so logs can be
                        // compared line by line.
                        encoder.supportedVendorParameters.sorted().forEach { key ->
                            val typeForm = runCatching {
                                encoder.getParameterDescriptor(key)?.type
                            }.getOrNull()
                            put(if (typeForm != null) "$key:$typeForm" else key)
                        }
                    }
                }.getOrElse { JSONArray().put("error: ${it.message}") }
            } else "unavailable before API 31"
            // These getters can throw when the codec is not in a suitable state; a null format is
            // logged as an empty object rather than failing the whole line.
            val inFormat = runCatching { encoder.inputFormat }.getOrNull()
            val outFormat = runCatching { encoder.outputFormat }.getOrNull()
            val relevant = { key: String ->
                key.startsWith("vendor.") || key.contains("qp") ||
                    key == MediaFormat.KEY_INTRA_REFRESH_PERIOD ||
                    key == MediaFormat.KEY_BIT_RATE_MODE ||
                    key == MediaFormat.KEY_BIT_RATE ||
                    key == MediaFormat.KEY_STRIDE ||
                    key == MediaFormat.KEY_SLICE_HEIGHT
            }
            fun keysMatching(format: MediaFormat?): JSONObject = JSONObject().also { obj ->
                if (format != null) {
                    format.keys.filter(relevant).sorted().forEach { key ->
                        val intValue = runCatching { format.getInteger(key) }.getOrNull()
                        // Each value is read as an int, then a string, then a float, and marked
                        // "?" only when all three fail.
                        obj.put(
                            key,
                            intValue?.toString()
                                ?: runCatching { format.getString(key) }.getOrNull()
                                ?: runCatching { format.getFloat(key).toString() }.getOrNull()
                                ?: "?"
                        )
                    }
                }
            }
            // Absent optional values are written as JSONObject.NULL so the key stays in the
            // record; org.json drops a key put with a plain null.
            JSONObject()
                .put("encoder", activeEncoderName)
                .put("path", family)
                .put("api", Build.VERSION.SDK_INT)
                .put("hardware", videoCodec.hardwareAccelerated)
                .put("surface_input", videoCodec.usesSurfaceInput && debugRawInputFile == null)
                .put("feature_intra_refresh", runCatching {
                    caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh)
                }.getOrDefault(false))
                .put("feature_qp_bounds", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    runCatching {
                        caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_QpBounds)
                    }.getOrDefault(false))
                .put("feature_encoding_statistics", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    runCatching {
                        caps.isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics
                        )
                    }.getOrDefault(false))
                .put("bitrate_modes", JSONArray(videoCodec.supportedBitrateModes.sorted()))
                .put("requested_bitrate_mode", activeBitrateMode ?: JSONObject.NULL)
                .put("requested_intra_refresh_frames", DebugTunables.intraRefreshFrames ?: JSONObject.NULL)
                .put("vendor_parameters", vendor)
                .put("input_format", keysMatching(inFormat))
                .put("output_format", keysMatching(outFormat))
                .toString()
        }.getOrElse { """{"encoder":"$activeEncoderName","error":"${it.javaClass.simpleName}"}""" }
        Log.i("BluetoothVideo", "BENCHMARK encoder_capabilities v1 $line")
        // Alignment line, logged next to the BENCHMARK lines (no BENCHMARK
        // prefix; it is not a metric record, it explains the sent size).
        runCatching {
            // Any failure here is swallowed, so only the alignment line goes missing.
            val info = encoder.codecInfo
            val videoCaps = info.getCapabilitiesForType(videoCodec.mimeType).videoCapabilities
            Log.i(
                "BluetoothVideo",
                EncoderAlignment.line(
                    encoderName = activeEncoderName,
                    report = EncoderAlignment.Report(
                        widthAlignment = videoCaps.widthAlignment,
                        heightAlignment = videoCaps.heightAlignment,
                        materialWidth = settings.resolution.width,
                        materialHeight = settings.resolution.height
                    )
                )
            )
        }
    }
    /** The active encoder's FEATURE_EncodingStatistics capability (API 33+). */
    private fun supportsEncodingStatistics(): Boolean {
        // The native encoder path reports false without consulting MediaCodecList.
        if (usesNativeEncoder) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return runCatching {
            // first() throws when no codec carries activeEncoderName, for instance while it is
            // still empty; that is caught and reported as false.
            val info = MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos.first { it.name == activeEncoderName }
            info.getCapabilitiesForType(videoCodec.mimeType)
                .isFeatureSupported(
                    MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics
                )
        }.getOrDefault(false)
    }
}
