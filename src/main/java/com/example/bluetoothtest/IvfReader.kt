/*
 * Parses an in-memory IVF container into an IvfReplayStream. It checks the 32-byte little-endian
 * file header, maps the fourcc to a codec id and derives an integer FPS. It then walks the 12-byte
 * frame headers, copying each payload and converting its timestamp to microseconds. The first
 * frame is always marked key, and later frames only for VP90 payloads whose header says so.
 * Malformed input is rejected with an exception, never returned as a partial stream.
 */
package com.example.bluetoothtest

import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/** Parses IVF clips (VP9 or AV1) into replay frames. */
internal object IvfReader {
    private const val HEADER_BYTES = 32
    private const val FRAME_HEADER_BYTES = 12

    fun read(file: File): IvfReplayStream = read(file.readBytes())

    fun read(bytes: ByteArray): IvfReplayStream {
        require(bytes.size >= HEADER_BYTES) { "IVF file is shorter than its header" }
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(input.ascii(4) == "DKIF") { "Not an IVF file" }
        // The version field must be zero; the 0xffff mask turns the signed short into its unsigned
        // value.
        require((input.short.toInt() and 0xffff) == 0) { "Unsupported IVF version" }
        val headerLength = input.short.toInt() and 0xffff
        // The header may be longer than 32 bytes; frames begin at this offset, which must lie
        // inside the buffer.
        require(headerLength in HEADER_BYTES..bytes.size) { "Invalid IVF header length" }
        val codecId = when (input.ascii(4)) {
            "VP90" -> 2
            "AV01" -> 3
            else -> error("IVF codec must be VP90 or AV01")
        }
        val width = input.short.toInt() and 0xffff
        val height = input.short.toInt() and 0xffff
        val rateNumerator = input.int.toLong() and 0xffffffffL
        val rateDenominator = input.int.toLong() and 0xffffffffL
        val declaredFrames = input.int.toLong() and 0xffffffffL
        input.int // Reserved field.
        require(width > 0 && height > 0 && rateNumerator > 0 && rateDenominator > 0) { "Invalid IVF video format" }
        // Only whole frame rates are accepted: 30000/1000 gives 30, while 30000/1001 is rejected.
        require(rateNumerator % rateDenominator == 0L) { "IVF rate $rateNumerator/$rateDenominator is not an integer FPS" }
        val fps = rateNumerator / rateDenominator
        require(fps <= Int.MAX_VALUE.toLong()) { "IVF FPS does not fit the video format" }

        (input as Buffer).position(headerLength)
        val frames = ArrayList<IvfReplayFrame>()
        var previousTimestamp = 0L
        while (input.remaining() > 0) {
            require(input.remaining() >= FRAME_HEADER_BYTES) { "Truncated IVF frame header" }
            val size = input.int.toLong() and 0xffffffffL
            val timestamp = input.getLong()
            // Timestamps may repeat but never decrease, and because the first is compared with 0,
            // none can be negative.
            require(timestamp >= previousTimestamp) { "IVF timestamps must be nonnegative and ordered" }
            previousTimestamp = timestamp
            // Empty payloads and payloads over 4 MiB are rejected before any array is allocated.
            require(size in 1L..4_194_304L) { "Invalid IVF frame size $size" }
            require(size <= input.remaining()) { "Truncated IVF frame payload" }
            val payload = ByteArray(size.toInt())
            input.get(payload)
            // Timestamps count frames at fps: with fps 30, timestamp 45 gives 1 s plus
            // 15*1_000_000/30 = 500_000, so 1_500_000 µs. Splitting off whole seconds keeps the
            // raw timestamp from being multiplied by a million.
            val seconds = timestamp / fps
            val fractionalMicroseconds = (timestamp % fps) * 1_000_000L / fps
            // These bounds keep the replay's later microsecond-to-nanosecond multiply within a
            // Long.
            require(seconds <= Long.MAX_VALUE / 1000L / 1_000_000L) { "IVF timestamp exceeds nanosecond replay timing" }
            val presentationTimeUs = seconds * 1_000_000L + fractionalMicroseconds
            require(presentationTimeUs <= Long.MAX_VALUE / 1000L) { "IVF timestamp exceeds nanosecond replay timing" }
            frames += IvfReplayFrame(
                presentationTimeUs = presentationTimeUs,
                payload = payload,
                keyFrame = frames.isEmpty() ||
                    (codecId == 2 && payload.isVp9KeyFrame()),
            )
        }
        require(frames.isNotEmpty()) { "IVF contains no frames" }
        // A declared count of zero is taken as unknown; any other count must equal the frames
        // read.
        require(declaredFrames == 0L || declaredFrames == frames.size.toLong()) {
            "IVF declares $declaredFrames frames but contains ${frames.size}"
        }
        return IvfReplayStream(codecId, width, height, fps.toInt(), frames)
    }

    private fun ByteBuffer.ascii(byteCount: Int): String {
        val value = ByteArray(byteCount)
        get(value)
        return String(value, StandardCharsets.US_ASCII)
    }

    private fun ByteArray.isVp9KeyFrame(): Boolean {
        if (isEmpty()) return false
        val first = this[0].toInt() and 0xff
        if ((first ushr 6) != 2) return false
        // Profile low bit is bit 5, high bit is bit 4.
        val profile = ((first ushr 5) and 1) or ((first ushr 3) and 2)
        // Profile 3 has an extra reserved bit, which moves show_existing_frame one bit lower;
        // frame_type follows it, and 0 means key frame.
        val showExistingBit = if (profile == 3) 2 else 3
        if (((first ushr showExistingBit) and 1) != 0) return false
        return ((first ushr (showExistingBit - 1)) and 1) == 0
    }
}
