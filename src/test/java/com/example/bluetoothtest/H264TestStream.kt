package com.example.bluetoothtest

import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Builds small, valid H.264 Baseline NAL units (SPS, PPS, slices) for the Annex B tests. */
object H264TestStream {
    /** The name of the pass-through Baseline decoder that [registerDecoder] installs. */
    const val DECODER = "c2.test.avc.decoder"

    /** Registers [DECODER] with Robolectric's codec list: it copies each access unit to its output. */
    fun registerDecoder(width: Int, height: Int) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
            .setIsEncoder(false)
            .setProfileLevels(
                arrayOf(
                    MediaCodecInfo.CodecProfileLevel().apply {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel31
                    },
                ),
            )
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(4096, 64) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
    }

    /** SPS for a [widthMbs] x [heightMbs] macroblock picture, POC type 2, one reference. */
    fun sps(widthMbs: Int, heightMbs: Int): ByteArray = nal(0x67) {
        bits(66, 8); bits(0xC0, 8); bits(30, 8)
        ue(0); ue(0); ue(2); ue(1); bits(0, 1)
        ue(widthMbs - 1); ue(heightMbs - 1)
        bits(1, 1); bits(1, 1); bits(0, 1); bits(0, 1)
    }

    /** SPS as an encoder with a bit-rate limit writes it: POC type 0, a VUI with NAL HRD parameters, no reordering. */
    fun spsWithHrd(widthMbs: Int, heightMbs: Int): ByteArray = nal(0x67) {
        bits(66, 8); bits(0xC0, 8); bits(30, 8)
        ue(0); ue(0); ue(0); ue(0); ue(1); bits(0, 1)
        ue(widthMbs - 1); ue(heightMbs - 1)
        bits(1, 1); bits(1, 1); bits(0, 1); bits(1, 1)
        // VUI: no aspect, overscan, signal type, chroma location or timing; NAL HRD with one CPB.
        bits(0, 5); bits(1, 1)
        ue(0); bits(4, 4); bits(6, 4); ue(2499); ue(2499); bits(0, 1)
        bits(23, 5); bits(23, 5); bits(23, 5); bits(24, 5)
        // No VCL HRD; low_delay_hrd, pic_struct_present; bitstream restriction with no reordering.
        bits(0, 1); bits(0, 1); bits(0, 1)
        bits(1, 1); bits(1, 1); ue(2); ue(1); ue(16); ue(16); ue(0); ue(1)
    }

    fun pps(): ByteArray = nal(0x68) {
        ue(0); ue(0); bits(0, 2); ue(0); ue(0); ue(0); bits(0, 3)
        se0(); se0(); se0(); bits(1, 1); bits(0, 2)
    }

    /** An IDR I slice naming PPS 0. */
    fun idr(): ByteArray = nal(0x65) { ue(0); ue(7); ue(0); bits(0x5A5A, 16) }

    /** A P slice naming PPS 0. */
    fun pSlice(): ByteArray = nal(0x41) { ue(0); ue(5); ue(0); bits(0x5A5A, 16) }

    /** An access unit delimiter, which the gate strips. */
    fun aud(): ByteArray = byteArrayOf(0x09, 0xF0.toByte())

    /** The NAL units joined with 4-byte start codes. */
    fun accessUnit(vararg nals: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (nal in nals) {
            out.write(byteArrayOf(0, 0, 0, 1))
            out.write(nal)
        }
        return out.toByteArray()
    }

    private fun nal(header: Int, body: Writer.() -> Unit): ByteArray =
        byteArrayOf(header.toByte()) + Writer().apply(body).rbsp()

    private class Writer {
        private val bits = ArrayList<Int>()

        fun bits(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits += (value shr i) and 1
        }

        fun ue(value: Int) {
            val code = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(code)
            bits(0, length - 1)
            bits(code, length)
        }

        fun se0() = ue(0)

        // The stop bit, then zeros to the byte boundary; the values chosen never form 00 00 0x.
        fun rbsp(): ByteArray {
            bits += 1
            while (bits.size % 8 != 0) bits += 0
            return ByteArray(bits.size / 8) { i ->
                (0 until 8).fold(0) { acc, b -> (acc shl 1) or bits[i * 8 + b] }.toByte()
            }
        }
    }
}
