package com.example.bluetoothtest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * Turns user-selected files and recorded voice notes into send-ready
 * [PreparedAttachment] descriptors, enforcing the size limits before any byte
 * is transmitted.
 *
 * Prepared output goes to app-private cache (`cacheDir/mv2-out`). Files are not
 * deleted immediately: the caller releases each attachment when done.
 * [wipeAll] removes everything; files older than an hour are swept on the next
 * preparation.
 */
class AttachmentPreparer(
    context: Context,
    private val options: MessagingV2AttachOptions = MessagingV2Options.current,
    private val random: SecureRandom = SecureRandom()
) {
    /**
     * The application context is kept, so this object holds no Activity alive.
     */
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver
    private val tempDir = File(this.context.cacheDir, TEMP_DIR)

    /**
     * Prepare a user-selected file. The result may hold a prepared temporary
     * file — the caller must [PreparedAttachment.close] it once the bytes have
     * been read.
     */
    @Throws(IOException::class)
    fun prepare(
        uri: Uri,
        mode: SendMode,
        original: Boolean = false
    ): PreparedAttachment {
        // Runs before every preparation, so leftovers from a killed send don't pile up.
        sweepTemp()
        val meta = queryMeta(uri)
        val head = readHead(uri, HEAD_BYTES)
        val declared = meta.size ?: -1L
        // When the provider gives no positive size, the head length stands in for it. A file
        // shorter than HEAD_BYTES is then classified with its true size.
        val type = FileSniffer.classifyHead(head, if (declared > 0) declared else head.size.toLong())
        return when {
            // Branch order matters: JPEG and GIF are matched before the generic picture category,
            // so they never reach the re-encode or as-is picture branches.
            type == SniffedType.JPEG -> prepareJpeg(uri, meta, head, mode, original)
            // Animations must keep their frames.
            type == SniffedType.GIF ->
                asIs(uri, meta, type, listOf(PrepareNote.ANIMATION_KEPT_UNCHANGED), pictureHint(type, head))

            // Media mode re-encodes pictures to drop their metadata; otherwise the
            // raw original is sent with an explicit notice.
            type.category == SniffCategory.PICTURE && mode == SendMode.MEDIA && !original -> reencodePicture(uri, meta, type)
            type.category == SniffCategory.PICTURE ->
                asIs(uri, meta, type, listOf(PrepareNote.ORIGINAL_MAY_CARRY_HIDDEN_DATA), pictureHint(type, head))

            // Video outside media mode falls to the last branch and is sent as a plain file.
            type.category == SniffCategory.VIDEO && mode == SendMode.MEDIA -> prepareVideo(uri, meta, type)

            else -> asIs(uri, meta, type, listOf(PrepareNote.SENT_AS_IS), null)
        }
    }

    /**
     * Prepare a voice note that has already been encoded to `audio/mp4`. No
     * metadata work applies, and the presentation is fixed.
     */
    @Throws(AttachException::class)
    fun prepareVoice(
        bytes: ByteArray,
        durationMs: Long
    ): PreparedAttachment {
        // The size limit applies before the attachment is built. open hands out a new stream over
        // the same array on each call.
        AttachmentPolicy.check(bytes.size.toLong(), options)?.let { throw AttachException(it) }
        return PreparedAttachment(
            name = "voice-note.m4a",
            mime = "audio/mp4",
            presentation = Presentation.VOICE,
            size = bytes.size.toLong(),
            width = 0,
            height = 0,
            durationMs = durationMs,
            thumbnail = ByteArray(0),
            notes = listOf(PrepareNote.SENT_AS_IS),
            open = { bytes.inputStream() }
        )
    }

    private fun pictureHint(
        type: SniffedType,
        head: ByteArray
    ): PictureHint? = ImageHeader.dimensions(type, head)?.let { PictureHint(it.first, it.second) }

    // --- pictures -----------------------------------------------------------

    private fun prepareJpeg(
        uri: Uri,
        meta: Meta,
        head: ByteArray,
        mode: SendMode,
        original: Boolean
    ): PreparedAttachment {
        if (mode == SendMode.MEDIA && !original) return reencodePicture(uri, meta, SniffedType.JPEG)

        val temp = newTemp()
        try {
            BufferedOutputStream(FileOutputStream(temp)).use { out ->
                JpegMetadataFilter.filter({ open(uri) }, out)
            }
            val size = temp.length()
            checkSize(size)
            // Orientation is read from the source, because the filtered copy in temp no longer
            // carries the metadata.
            val orientation = open(uri).use { ExifOrientation.readFromJpeg(it) }
            val dims = JpegHeader.dimensions(readHead(uri, DIMENSION_HEAD_BYTES))
            val displayDims =
                dims?.let { if (ExifOrientation.swapsAxes(orientation)) Pair(it.second, it.first) else it }
            return PreparedAttachment(
                name = nameOf(meta, "jpg"),
                mime = "image/jpeg",
                presentation = Presentation.PICTURE,
                size = size,
                width = displayDims?.first ?: 0,
                height = displayDims?.second ?: 0,
                durationMs = 0,
                thumbnail = thumbnailOf(uri, SniffedType.JPEG),
                notes = listOf(PrepareNote.JPEG_METADATA_REMOVED),
                open = { FileInputStream(temp) },
                release = { wipe(temp) }
            )
        } catch (e: JpegFormatException) {
            // The partial filter output is removed before falling back, so a failed JPEG never
            // leaves a temporary behind.
            wipe(temp)
            // A partially written filter result may exist. Re-encode instead.
            val reencoded = reencodePicture(uri, meta, SniffedType.JPEG)
            // Copies the re-encoded result with the extra note appended. Release chains to the
            // re-encoded attachment's own close.
            return PreparedAttachment(
                reencoded.name,
                reencoded.mime,
                reencoded.presentation,
                reencoded.size,
                reencoded.width,
                reencoded.height,
                reencoded.durationMs,
                reencoded.thumbnail,
                reencoded.notes + PrepareNote.JPEG_UNREADABLE_REENCODED,
                reencoded.open,
                release = { reencoded.close() }
            )
        } catch (t: Throwable) {
            // Any other failure also wipes the temporary before rethrowing.
            wipe(temp)
            throw t
        }
    }

    /**
     * Decode → rotate upright → flatten onto white → scale → re-encode JPEG.
     * The re-encoded picture carries none of the original's metadata.
     */
    private fun reencodePicture(
        uri: Uri,
        meta: Meta,
        type: SniffedType
    ): PreparedAttachment {
        val source = decodeUpright(uri, type, options.photoEdge)
            ?: throw AttachException(AttachRefusal.NotReadable("the picture cannot be decoded"))
        val flattened = flatten(source)
        try {
            val out = ByteArrayOutputStream(256 * 1024)
            if (!flattened.compress(Bitmap.CompressFormat.JPEG, options.photoQuality, out)) {
                throw IOException("JPEG encoder failed")
            }
            val bytes = out.toByteArray()
            checkSize(bytes.size.toLong())
            return PreparedAttachment(
                name = nameOf(meta, "jpg"),
                mime = "image/jpeg",
                presentation = Presentation.PICTURE,
                size = bytes.size.toLong(),
                width = flattened.width,
                height = flattened.height,
                durationMs = 0,
                thumbnail = thumbnailFrom(flattened),
                notes = listOf(PrepareNote.PHOTO_REENCODED),
                open = { ByteArrayInputStream(bytes) }
            )
        } finally {
            // flatten returns its input when there is no alpha, so the identity check stops the
            // same bitmap being recycled twice.
            if (flattened !== source) flattened.recycle()
            source.recycle()
        }
    }

    /**
     * Decode with EXIF applied, already scaled to [maxEdge] (never upscaled).
     * Returns null when the image cannot be decoded at all. Rejects absurd
     * dimensions *before* allocating pixels — a decompression bomb must not be
     * able to exhaust memory.
     */
    private fun decodeUpright(
        uri: Uri,
        type: SniffedType,
        maxEdge: Int
    ): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        val w = bounds.outWidth
        val h = bounds.outHeight
        // The product is computed in Long because two Int edges can overflow Int; for example
        // 20000 × 8000 = 160,000,000 pixels is over the 150,000,000 cap and returns null. The
        // bounds pass above allocates no pixels.
        if (w <= 0 || h <= 0 || w.toLong() * h > 150_000_000L) return null

        val orientation = orientationOf(uri, type)
        val decodeOptions =
            BitmapFactory.Options().apply {
                inSampleSize = PhotoGeometry.sampleSize(w, h, maxEdge)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        val decoded = open(uri).use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: return null
        val target = PhotoGeometry.target(w, h, orientation, maxEdge)

        // Decoded dimensions are already coarse-scaled by inSampleSize; a small
        // matrix closes the remaining gap.
        val decodedLongest = maxOf(decoded.width, decoded.height).toFloat()
        val targetLongest = maxOf(target.width, target.height).toFloat()
        // Capped at 1 so the matrix only ever shrinks. For example, a decoded longest edge of 2000
        // with a target of 1600 gives 0.8.
        val scale = (targetLongest / decodedLongest).coerceAtMost(1f)

        val matrix = Matrix()
        // The post-operations compose in order: mirror, then rotate, then scale. Reordering mirror
        // and rotate gives a different image for mirrored orientations.
        if (ExifOrientation.mirrored(orientation)) matrix.postScale(-1f, 1f)
        matrix.postRotate(ExifOrientation.rotationDegrees(orientation).toFloat())
        if (scale < 1f) matrix.postScale(scale, scale)
        // With no mirror, rotation or scale, the decoded bitmap is returned as is and no copy is
        // made.
        if (matrix.isIdentity) return decoded
        val final = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (final !== decoded) decoded.recycle()
        return final
    }

    /** Transparent areas become white instead of the JPEG encoder's black. */
    private fun flatten(bitmap: Bitmap): Bitmap {
        // Returns the same instance when there is no alpha, and callers compare identity before
        // recycling.
        if (!bitmap.hasAlpha()) return bitmap
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return out
    }

    private fun orientationOf(
        uri: Uri,
        type: SniffedType
    ): Int =
        when (type) {
            SniffedType.JPEG -> open(uri).use { ExifOrientation.readFromJpeg(it) }
            SniffedType.HEIF, SniffedType.WEBP, SniffedType.PNG ->
                runCatching { open(uri).use { ExifInterface(it).getAttributeInt("Orientation", 1) } }
                    .getOrNull()
                    ?.takeIf { ExifOrientation.valid(it) }
                    ?: 1
            else -> 1
        }

    /** Thumbnail decoded and re-encoded from the picture; empty when it cannot be decoded. */
    private fun thumbnailOf(
        uri: Uri,
        type: SniffedType
    ): ByteArray =
        runCatching {
            decodeUpright(uri, type, maxEdge = 320)?.let { bitmap ->
                try {
                    flatten(bitmap).let { flat ->
                        try {
                            thumbnailFrom(flat)
                        } finally {
                            if (flat !== bitmap) flat.recycle()
                        }
                    }
                } finally {
                    bitmap.recycle()
                }
            }
        }.getOrNull() ?: ByteArray(0)

    /**
     * Small JPEG thumbnail accepted by [JpegHeader.acceptableThumbnail].
     * An empty array is a valid outcome ("no preview") and the honest one when
     * nothing fits: an oversized thumbnail must never ride along.
     */
    private fun thumbnailFrom(bitmap: Bitmap): ByteArray {
        // Shrinking edge caps, each tried at falling qualities.
        for (cap in intArrayOf(320, 240, 160)) {
            // For example, a 4000×3000 bitmap at cap 320 scales by 0.08 to 320×240. maxOf(1, …)
            // keeps a very thin image at least one pixel wide.
            val scale = minOf(1f, cap.toFloat() / maxOf(bitmap.width, bitmap.height))
            val scaled =
                if (scale < 1f) {
                    Bitmap.createScaledBitmap(
                        bitmap,
                        maxOf(1, (bitmap.width * scale).toInt()),
                        maxOf(1, (bitmap.height * scale).toInt()),
                        true
                    )
                } else {
                    bitmap
                }
            try {
                for (quality in intArrayOf(60, 45, 30)) {
                    val out = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    val bytes = out.toByteArray()
                    // Attempts run from the largest cap and highest quality down, and the first
                    // acceptable result wins.
                    if (JpegHeader.acceptableThumbnail(bytes)) return bytes
                }
            } finally {
                if (scaled !== bitmap) scaled.recycle()
            }
        }
        // Nothing passed at any cap or quality, so there is no preview.
        return ByteArray(0)
    }

    // --- video / files ------------------------------------------------------

    /**
     * Phone-produced video: attempted remux, then the MP4 result is scrubbed and
     * **verified**. When the result cannot be proven clean, the video is sent
     * unchanged with an explicit notice rather than taking the risk.
     */
    private fun prepareVideo(
        uri: Uri,
        meta: Meta,
        type: SniffedType
    ): PreparedAttachment {
        val declared = meta.size ?: -1L
        // A declared size well past the ceiling is refused before any copy.
        if (declared > 65_280_000L) {
            throw AttachException(AttachRefusal.TooLarge(declared, minOf(options.maxFileBytes, 64_000_000L)))
        }
        val temp = newTemp()
        try {
            val remuxed = VideoRemux.remux(context, uri, temp, type == SniffedType.WEBM)
            // WEBM counts as clean without scrubbing. Only MP4 output goes through scrub and then
            // a scan, and the scan alone decides.
            val cleaned =
                type == SniffedType.WEBM ||
                    run {
                        Mp4Scrubber.scrub(temp)
                        Mp4Scrubber.scan(temp).clean
                    }
            // A null remux result or a failed scan skips the return. Both lead to the unchanged
            // fallback below, with the temporary wiped first.
            if (remuxed != null && cleaned) {
                val size = temp.length()
                checkSize(size)
                val thumb = videoThumbnail(uri)
                return PreparedAttachment(
                    name = nameOf(meta, if (type == SniffedType.WEBM) "webm" else "mp4"),
                    mime = if (type == SniffedType.WEBM) "video/webm" else "video/mp4",
                    presentation = Presentation.VIDEO,
                    size = size,
                    width = remuxed.width,
                    height = remuxed.height,
                    durationMs = remuxed.durationMs,
                    thumbnail = thumb,
                    notes = listOf(PrepareNote.VIDEO_REMUXED_NO_LOCATION),
                    open = { FileInputStream(temp) },
                    release = { wipe(temp) }
                )
            }
        } catch (e: AttachException) {
            // Size refusals propagate to the caller. Every other failure is swallowed and falls
            // back to sending the video unchanged.
            wipe(temp)
            throw e
        } catch (t: Throwable) {
            // Fall through to the safe fallback below.
        }
        wipe(temp)
        return asIs(uri, meta, type, listOf(PrepareNote.VIDEO_SENT_AS_FILE_MAY_CARRY_LOCATION), null, Presentation.VIDEO)
    }

    private fun videoThumbnail(uri: Uri): ByteArray =
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                // The frame is the nearest sync frame to time zero. A null frame gives an empty
                // thumbnail.
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { frame ->
                    try {
                        thumbnailFrom(frame)
                    } finally {
                        frame.recycle()
                    }
                } ?: ByteArray(0)
            } finally {
                retriever.release()
            }
        }.getOrDefault(ByteArray(0))

    /**
     * Send bytes untouched: copied to the temporary only when their real size is
     * unknown (a duplication that must honour every limit — see [checkSize]).
     */
    private fun asIs(
        uri: Uri,
        meta: Meta,
        type: SniffedType,
        notes: List<PrepareNote>,
        hint: PictureHint?,
        presentation: Presentation =
            if (type.category == SniffCategory.PICTURE) Presentation.PICTURE else Presentation.FILE
    ): PreparedAttachment {
        var size = meta.size ?: -1L
        // A temporary copy is made only when no positive size is known. The copy's byte count then
        // becomes the size, so a missing or zero declared size can't get past checkSize.
        val temp = if (size <= 0L) newTemp() else null
        if (temp != null) {
            open(uri).use { copyBounded(it, temp, limit = 64_000_001L) }.also { size = it }
        }
        try {
            checkSize(size)
        } catch (e: AttachException) {
            temp?.let { wipe(it) }
            throw e
        }
        val category = type.category
        val thumb =
            when (category) {
                SniffCategory.PICTURE -> thumbnailOf(uri, type)
                else -> ByteArray(0)
            }
        val mime =
            when (type) {
                // The claimed MIME type is used only for these types, and only when the resolver
                // reported one.
                SniffedType.UNKNOWN, SniffedType.TEXT, SniffedType.MARKUP -> meta.claimedMime ?: type.mime
                else -> type.mime
            }
        return PreparedAttachment(
            name = nameOf(meta, type.extension),
            mime = mime,
            presentation = presentation,
            size = size,
            width = hint?.width ?: 0,
            height = hint?.height ?: 0,
            durationMs = 0,
            thumbnail = thumb,
            notes = notes,
            open = { temp?.let { FileInputStream(it) } ?: open(uri) },
            release = { temp?.let { wipe(it) } }
        )
    }

    // --- plumbing -----------------------------------------------------------

    @Throws(AttachException::class)
    private fun checkSize(size: Long) {
        AttachmentPolicy.check(size, options)?.let { throw AttachException(it) }
    }

    private fun queryMeta(uri: Uri): Meta {
        var name: String? = null
        var size: Long? = null
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Column indices follow the projection order: 0 is the display name, 1 is
                        // the size.
                        if (!cursor.isNull(0)) name = cursor.getString(0)
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
        }
        // Falls back to the descriptor length when the query gave no positive size. A non-positive
        // length leaves size null.
        if (size == null || size!! <= 0) {
            size =
                runCatching {
                    resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { n -> n > 0 } }
                }.getOrNull()
        }
        // The sender's declared type is kept only so an unclassified or text
        // file can carry it. It never overrides the detection and is never the
        // basis for a size.
        return Meta(name, size, runCatching { resolver.getType(uri) }.getOrNull())
    }

    private fun nameOf(meta: Meta, extension: String?): String {
        val base = meta.displayName?.let { V2Text.sanitizeName(it) } ?: "file"
        if (extension == null) return base
        val ext = base.substringAfterLast('.', "").lowercase()
        // Comparison is case-insensitive and "jpeg" counts as "jpg", so "IMG.JPG" and "scan.jpeg"
        // keep their names.
        if (ext == extension || (extension == "jpg" && ext == "jpeg")) return base
        // Only the last extension is replaced, so "photo.heic" prepared as JPEG becomes
        // "photo.jpg" and "notes" becomes "notes.jpg".
        val stem = if (base.contains('.')) base.substringBeforeLast('.') else base
        return V2Text.sanitizeName("$stem.$extension")
    }

    private fun open(uri: Uri): InputStream =
        resolver.openInputStream(uri) ?: throw AttachException(AttachRefusal.NotReadable("no data"))

    private fun readHead(
        uri: Uri,
        max: Int
    ): ByteArray =
        try {
            open(uri).use { stream ->
                val buffer = ByteArray(max)
                var filled = 0
                // A single read may return fewer bytes than asked, so the loop fills the buffer
                // until it is full or the stream ends.
                while (filled < max) {
                    val read = stream.read(buffer, filled, max - filled)
                    if (read < 0) break
                    filled += read
                }
                // A short file yields a shorter array, never trailing zeros.
                buffer.copyOf(filled)
            }
        } catch (e: SecurityException) {
            // Permission failures and I/O errors both become a NotReadable refusal.
            throw AttachException(AttachRefusal.NotReadable("permission denied"))
        } catch (e: IOException) {
            throw AttachException(AttachRefusal.NotReadable(e.message ?: "I/O error"))
        }

    /**
     * Copy at most [limit] bytes, returning the byte count read (past [limit]
     * when the input is larger). Never trusts a declared size nor a growing file.
     */
    private fun copyBounded(
        input: InputStream,
        to: File,
        limit: Long
    ): Long {
        var total = 0L
        FileOutputStream(to).use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before the write, so the file never holds more than limit bytes,
                // while the returned count goes past limit. A stream longer than 64,000,001 bytes
                // therefore reports a size that checkSize refuses, without a full copy.
                if (total > limit) break // abort — do not keep producing bytes
                out.write(buffer, 0, read)
            }
        }
        return total
    }

    private fun newTemp(): File {
        tempDir.mkdirs()
        // The random suffix keeps concurrent preparations from sharing a file name.
        val suffix = ByteArray(12).also { random.nextBytes(it) }.sfHex()
        return File(tempDir, "$suffix.tmp")
    }

    private fun wipe(file: File) = wipeFile(file)

    /** Stale artefacts from a killed send get removed. */
    private fun sweepTemp() {
        // 60 × 60 × 1000 = 3,600,000 ms, so any file last modified more than an hour ago is swept.
        val cutoff = System.currentTimeMillis() - WipeStaleAfter
        tempDir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { wipeFile(it) }
    }

    private class Meta(
        val displayName: String?,
        val size: Long?,
        val claimedMime: String?
    )

    private class PictureHint(
        val width: Int,
        val height: Int
    )

    companion object {
        const val TEMP_DIR = "mv2-out"

        /** Only the opening bytes are needed for FileSniffer. */
        private const val HEAD_BYTES = 8192

        /** Prefix read for JPEG dimension parsing. */
        private const val DIMENSION_HEAD_BYTES = 512 * 1024
        private const val WipeStaleAfter = 60 * 60 * 1000L

        /** Best-effort deletion: overwrite then delete. */
        fun wipeFile(file: File) {
            runCatching {
                // Empty files and overwrite failures skip straight to delete, because delete runs
                // outside runCatching.
                if (file.isFile && file.length() > 0) {
                    // Overwrite before deletion on a best-effort basis. This is an
                    // application-level measure, not a forensic guarantee on flash
                    // storage or copy-on-write filesystems.
                    RandomAccessFile(file, "rw").use { raf ->
                        val zeros = ByteArray(64 * 1024)
                        var remaining = raf.length()
                        raf.seek(0)
                        while (remaining > 0) {
                            val n = minOf(remaining, zeros.size.toLong()).toInt()
                            raf.write(zeros, 0, n)
                            remaining -= n
                        }
                        // Forces the zeros to storage before the file is deleted.
                        raf.fd.sync()
                    }
                }
            }
            file.delete()
        }

        /** Everything this class ever wrote to app-private cache. */
        fun wipeAll(context: Context) {
            // Only top-level files are wiped. listFiles returns null when the directory doesn't
            // exist, and then nothing happens.
            File(context.applicationContext.cacheDir, TEMP_DIR).listFiles()?.forEach { wipeFile(it) }
        }
    }
}
