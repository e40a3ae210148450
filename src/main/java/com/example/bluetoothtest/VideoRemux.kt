/*
 * Copies the video and audio tracks of a content URI into a new MP4 or WebM file without
 * re-encoding. Samples are read from a MediaExtractor and written to a MediaMuxer in the order the
 * extractor returns them. All tracks are added before muxer.start(), and every sample is written
 * before stop(). A MediaMetadataRetriever supplies the rotation and duration, and the result
 * reports dimensions as displayed after rotation. An input with no audio or video track, an
 * oversized sample or a RuntimeException yields null.
 */
package com.example.bluetoothtest

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/** 再エンコードせずに映像・音声トラックを MP4 または WebM コンテナへ載せ替える。 */
object VideoRemux {

    /** 1サンプルの上限（OOM防御）。 */
    private const val MAX_SAMPLE_BYTES = 16 * 1024 * 1024

    /**
     * Width and height are swapped for 90 and 270 rotation; durationMs is 0 when the metadata is
     * absent or not a number.
     */
    class Info(val width: Int, val height: Int, val durationMs: Long)

    /**
     * [uri] のトラックを [out] に [webm] 形式で書き出す。成功時のみ Info、失敗時 null。
     * RuntimeException は null として扱う。
     * 成功時、コンテナは stop() により finalize 済み。
     */
    @Throws(IOException::class)
    fun remux(context: Context, uri: Uri, out: File, webm: Boolean): Info? {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        val retriever = MediaMetadataRetriever()
        try {
            extractor.setDataSource(context, uri, null)
            retriever.setDataSource(context, uri)
            // プレイヤーの回転補正を保つため回転メタデータを読む。
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            )?.toIntOrNull() ?: 0

            val format = if (webm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
            else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            muxer = MediaMuxer(out.path, format)

            val indexMap = HashMap<Int, Int>()  // extractor track -> muxer track
            var width = 0
            var height = 0
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                // 映像・音声のみ引き継ぐ。
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                // addTrack is only allowed before start(), and the muxer index can differ from the
                // extractor index, so the map translates between them.
                indexMap[i] = muxer.addTrack(fmt)
                extractor.selectTrack(i)
                if (mime.startsWith("video/")) {
                    // If there are several video tracks, the last one's dimensions are kept.
                    width = fmt.getInteger(MediaFormat.KEY_WIDTH)
                    height = fmt.getInteger(MediaFormat.KEY_HEIGHT)
                }
            }
            // Returning here leaves the unstarted muxer for the finally block to release.
            if (indexMap.isEmpty()) return null

            // 回転は MP4 向きのみ。
            if (!webm && rotation in intArrayOf(0, 90, 180, 270)) muxer.setOrientationHint(rotation)
            muxer.start()

            // The buffer starts at 1 MiB and is reallocated to the exact size when needed, so a
            // 3,000,000-byte sample gets a new 3,000,000-byte buffer.
            var buf = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.sampleSize.toInt()
                if (size < 0) break  // 全トラック終端
                if (size > MAX_SAMPLE_BYTES) return null  // OOM防御
                if (size > buf.capacity()) buf = ByteBuffer.allocate(size)
                buf.clear()
                val read = extractor.readSampleData(buf, 0)
                if (read < 0) break
                info.set(0, read, extractor.sampleTime, extractor.sampleFlags)
                // Only mapped tracks were selected, so a null here just skips a sample that has no
                // muxer track.
                val dst = indexMap[extractor.sampleTrackIndex]
                if (dst != null) muxer.writeSampleData(dst, buf, info)
                extractor.advance()
            }
            muxer.stop()
            muxer.release()
            // Clearing the reference stops the finally block from releasing the muxer a second
            // time.
            muxer = null

            val dur = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // 90/270 の回転では表示寸法として幅と高さを入れ替える。
            val swap = rotation == 90 || rotation == 270
            // For example, a stored 1920x1080 track with rotation 90 is returned as 1080x1920.
            return Info(if (swap) height else width, if (swap) width else height, dur)
        } catch (e: RuntimeException) {
            // 破損/非対応フォーマット。無言で中断する。
            return null
        } finally {
            // 成功パスは stop() 済みで muxer=null。失敗時のみ未 finalize の muxer をここで release する。
            runCatching { muxer?.release() }
            extractor.release()
            retriever.release()
        }
    }
}
