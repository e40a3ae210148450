/*
 * Holds an attachment manifest and converts it to and from a fixed big-endian binary layout. The
 * init block enforces the structural rules: field lengths, the size range, and the inline versus
 * segmented shape. decode checks the wire format itself, then constructs the object so those rules
 * run again. Any IllegalArgumentException from that step is rethrown as MessageV2Invalid. A zero
 * segment count on the wire marks an inline manifest whose raw bytes follow the thumbnail;
 * otherwise 34-byte segment refs follow. encode writes the fields in the same order decode reads
 * them.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Attachment manifest body: file metadata plus a list of segment references.
 * Inline (≤ 1,000,000-byte) attachments carry the raw bytes directly instead
 * of segment refs.
 */
class AttachmentManifest(
    val fileId: ByteArray, // 16
    val presentation: Presentation,
    /** 1..64,000,000. */
    val totalSize: Long,
    /** Full-file SHA-256; 32 bytes. */
    val sha256: ByteArray,
    /** 32-byte file key; encoded as zeros for inline manifests. */
    val fileKey: ByteArray,
    val name: String,
    val mime: String,
    val width: Int,
    val height: Int,
    /** milliseconds; clamped to [MAX_DURATION_MS] at decode. */
    val durationMs: Long,
    /** JPEG thumbnail bytes; empty when not acceptable. */
    val thumbnail: ByteArray,
    /** null = segmented transfer; else 1..1,000,000 raw inline bytes. */
    val inlineData: ByteArray?,
    /** Populated only for non-inline manifests. */
    val segments: List<SegmentRef>,
) {
    /**
     * Whether a manifest is inline depends only on inlineData, and encode uses this to zero the
     * key and to choose what goes after the thumbnail.
     */
    val inline: Boolean get() = inlineData != null
    /** File ID as hex. */
    val fileIdHex: String get() = fileId.sfHex()

    init {
        require(fileId.size == 16) { "File ID must be 16 bytes" }
        require(sha256.size == 32) { "SHA-256 must be 32 bytes" }
        require(fileKey.size == 32) { "File key must be 32 bytes" }
        require(totalSize in 1..64_000_000) { "Invalid total size" }
        if (inlineData != null) {
            // The inline payload must be exactly totalSize bytes long; for example, a totalSize of
            // 500 needs a 500-byte array.
            require(totalSize <= 1_000_000 && inlineData.size.toLong() == totalSize &&
                segments.isEmpty()) { "Invalid inline attachment" }
        } else {
            // A segmented manifest needs exactly as many refs as SegmentMath.count gives for the
            // size, matching the check decode makes on the wire.
            require(segments.size == SegmentMath.count(totalSize)) {
                "Segment count does not match the size"
            }
        }
    }

    /** Serializes the manifest body. */
    fun encode(): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val mimeBytes = mime.toByteArray(Charsets.US_ASCII)
        // Each length is written as a single byte, so these limits keep it in range; failing them
        // throws IllegalArgumentException instead of truncating.
        require(nameBytes.size <= 96 && mimeBytes.size <= 100)
        require(thumbnail.size <= 16_384)
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(fileId)
        d.writeByte(presentation.wireValue)
        d.writeLong(totalSize)
        // A segment count of zero is what tells decode that the manifest is inline.
        d.writeByte(segments.size)
        d.write(sha256)
        // Inline manifests send 32 zero bytes in place of the key, and decode reads those zeros
        // back into fileKey.
        d.write(if (inline) ByteArray(32) else fileKey)
        d.writeByte(nameBytes.size); d.write(nameBytes)
        d.writeByte(mimeBytes.size); d.write(mimeBytes)
        d.writeShort(width.coerceIn(0, 65_535))
        d.writeShort(height.coerceIn(0, 65_535))
        // Duration is clamped to 0..24 h before narrowing to a 32-bit int, so the value written
        // never goes negative.
        d.writeInt(durationMs.coerceIn(0, MAX_DURATION_MS).toInt())
        d.writeShort(thumbnail.size); d.write(thumbnail)
        if (inline) d.write(requireNotNull(inlineData))
        else for (s in segments) {
            d.write(s.bundleId)
            d.writeShort(s.chunkCount)
        }
        return out.toByteArray()
    }

    companion object {
        const val MAX_DURATION_MS = 86_400_000L // 24 h

        /** Parses a manifest body; any malformed input raises [MessageV2Invalid]. */
        fun decode(body: ByteArray): AttachmentManifest {
            val d = DataInputStream(ByteArrayInputStream(body))
            try {
                val fileId = ByteArray(16).also { d.readFully(it) }
                val presentation = Presentation.fromWire(d.readUnsignedByte())
                val size = d.readLong()
                if (size !in 1..64_000_000) throw MessageV2Invalid("Attachment size out of range")
                val segmentCount = d.readUnsignedByte()
                val sha = ByteArray(32).also { d.readFully(it) }
                val rawKey = ByteArray(32).also { d.readFully(it) }
                val nameLen = d.readUnsignedByte()
                if (nameLen > 96) throw MessageV2Invalid("Attachment name too long")
                val name = ByteArray(nameLen).also { d.readFully(it) }
                val mimeLen = d.readUnsignedByte()
                if (mimeLen > 100) throw MessageV2Invalid("Attachment MIME too long")
                val mime = ByteArray(mimeLen).also { d.readFully(it) }
                val width = d.readUnsignedShort()
                val height = d.readUnsignedShort()
                // The value is read as unsigned 32-bit, so 0xFFFFFFFF becomes 4,294,967,295 rather
                // than -1 and is later clamped to MAX_DURATION_MS.
                val durationMs = d.readInt().toLong() and 0xFFFF_FFFFL
                val thumbLen = d.readUnsignedShort()
                if (thumbLen > 16_384) throw MessageV2Invalid("Attachment thumbnail too large")
                val thumb = ByteArray(thumbLen).also { d.readFully(it) }
                val inlineData: ByteArray?
                val segments: List<SegmentRef>
                if (segmentCount == 0) {
                    if (size > 1_000_000) throw MessageV2Invalid("Inline attachment is too large")
                    // On a ByteArrayInputStream, available() is the exact count of unread bytes,
                    // so the inline payload must fill the rest of the body exactly.
                    val remaining = d.available()
                    if (remaining.toLong() != size)
                        throw MessageV2Invalid("Inline data length mismatch")
                    inlineData = ByteArray(size.toInt()).also { d.readFully(it) }
                    segments = emptyList()
                } else {
                    if (segmentCount != SegmentMath.count(size))
                        throw MessageV2Invalid("Segment count does not match the size")
                    // Each segment ref is a 32-byte bundle id plus a 2-byte chunk count.
                    if (d.available() != segmentCount * 34)
                        throw MessageV2Invalid("Segment list length mismatch")
                    inlineData = null
                    segments = ArrayList<SegmentRef>(segmentCount).also { list ->
                        for (i in 0 until segmentCount) {
                            val bundleId = ByteArray(32).also { d.readFully(it) }
                            val chunkCount = d.readUnsignedShort()
                            // Each ref's chunk count must equal what SegmentMath derives from that
                            // segment's data length within the total size.
                            val expected = SegmentMath.chunkCount(SegmentMath.dataLength(i, size))
                            if (chunkCount != expected)
                                throw MessageV2Invalid("Segment $i chunk count does not match")
                            list.add(SegmentRef(bundleId, chunkCount))
                        }
                    }
                    // Duplicates are found by comparing hex IDs, because ByteArray equality
                    // compares references, not contents.
                    if (segments.map { it.idHex }.toSet().size != segments.size)
                        throw MessageV2Invalid("Duplicate segment IDs")
                }
                if (d.available() != 0)
                    throw MessageV2Invalid("Trailing manifest data")
                // The name and MIME are sanitized, and a thumbnail that fails
                // JpegHeader.acceptableThumbnail is replaced by an empty array instead of failing
                // the decode.
                return AttachmentManifest(
                    fileId = fileId,
                    presentation = presentation,
                    totalSize = size,
                    sha256 = sha,
                    fileKey = rawKey,
                    name = V2Text.sanitizeName(String(name, Charsets.UTF_8)),
                    mime = V2Text.sanitizeMime(mime),
                    width = width,
                    height = height,
                    durationMs = durationMs.coerceAtMost(MAX_DURATION_MS),
                    thumbnail = if (JpegHeader.acceptableThumbnail(thumb)) thumb else ByteArray(0),
                    inlineData = inlineData,
                    segments = segments,
                )
            } catch (e: MessageV2Invalid) {
                // Errors that are already specific pass through unchanged, so only the broader
                // catches below rewrap their exception.
                throw e
            } catch (e: IOException) {
                // When readFully reaches the end of the body it raises EOFException, an
                // IOException, which is reported here as truncation.
                throw MessageV2Invalid("Truncated manifest")
            } catch (exception: IllegalArgumentException) {
                throw MessageV2Invalid(exception.message ?: "Invalid manifest")
            }
        }
    }
}
