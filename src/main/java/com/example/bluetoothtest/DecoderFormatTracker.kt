package com.example.bluetoothtest

/**
 * Tracks what format a video decoder needs: codec-config payloads seen since the last
 * key frame, key-frame inline parameter sets, the adopted coded size (which survives
 * every rebuild), and size changes parsed from key frames.
 *
 * The tracker never touches a decoder. Callers enact the verdict and, if there is one,
 * rebuild the decoder from the Rebuild fields. It is synchronous and IO-free (byte
 * parsing only).
 */
internal class DecoderFormatTracker(
    private val codecId: Int,
    initialCodecSpecificData: List<ByteArray>,
    initialWidth: Int,
    initialHeight: Int,
) {
    /** adopted coded size, kept across rebuilds */
    private var width = initialWidth
    private var height = initialHeight

    /** the chain the decoder was fed at creation (or last rebuild) */
    private var current: List<ByteArray> =
        initialCodecSpecificData.map { it.copyOf() }
    /** codec-config payloads seen since the last key frame */
    private val sinceKeyFrame = ArrayList<ByteArray>()
    /** in-band parameter-set codecs are judged by the full set the key frame carries */
    private val inBandSets = VideoCodecMap.isInBandParameterSetCodec(codecId)

    /** what to do with one packet: whether to queue it, whether to reset the queue, and an optional rebuild */
    class PacketPlan(val queue: Boolean, val resetQueue: Boolean, val rebuild: Rebuild?)

    fun plan(packet: StreamProtocol.Packet): PacketPlan {
        // flag bits: 0x1 codec config, 0x2 key frame, 0x20 discontinuity
        val isCodecConfig = (packet.flags and 1) != 0
        val isKeyFrame = (packet.flags and 2) != 0
        // Config packets never rebuild. One is queued only when its payload is already in the
        // current chain; otherwise it waits for a key frame to adopt it.
        if (isCodecConfig) return PacketPlan(queue = onCodecConfig(packet.payload), resetQueue = false, rebuild = null)
        // a discontinuity key frame or a rebuild resets the queue
        val discontinuityKeyFrame = isKeyFrame && (packet.flags and 0x20) != 0
        val rebuild = if (isKeyFrame) onKeyFrame(packet.payload) else null
        // Non-key frames are always queued and never reset the queue.
        return PacketPlan(queue = true, resetQueue = discontinuityKeyFrame || rebuild != null, rebuild = rebuild)
    }

    /** the adopted coded size — follows rebuilds */
    @Synchronized fun codedSize(): Pair<Int, Int> = width to height

    /** the chain the decoder is currently fed */
    @Synchronized fun currentCodecSpecificData(): List<ByteArray> = current

    /** @return true when the payload is already part of the current chain */
    @Synchronized fun onCodecConfig(payload: ByteArray): Boolean {
        // memory holds every distinct payload seen since the last key frame, not just the newest
        if (sinceKeyFrame.none { it.contentEquals(payload) }) {
            // Copied so a caller reusing its packet buffer can't change what was remembered.
            sinceKeyFrame.add(payload.copyOf())
        }
        return current.any { it.contentEquals(payload) }
    }

    /** seed/override the adopted coded size so later key-frame parses and config rebuilds carry that size */
    @Synchronized fun adopt(width: Int, height: Int) {
        // Only the size moves; the current chain stays as it was.
        this.width = width
        this.height = height
    }

    /**
     * Order matters: the same sets in another order count as different.
     */
    private fun sameBuffers(a: List<ByteArray>, b: List<ByteArray>): Boolean =
        a.size == b.size && a.indices.all { a[it].contentEquals(b[it]) }

    /**
     * Same fallback as onKeyFrame, but the window is not consumed.
     */
    @Synchronized fun sizeOf(accessUnit: ByteArray): Pair<Int, Int>? = CodedVideoSize.ofKeyFrame(
        codecId, accessUnit, sinceKeyFrame.ifEmpty { current },
    )

    /** rebuild with the adopted format and the current chain, dimensions unchanged */
    @Synchronized fun recoveryRebuild(reason: String) = Rebuild(
        width, height, current.map { it.copyOf() }, sizeChanged = false, configChanged = false,
        recoveryReason = reason,
    )

    @Synchronized fun onKeyFrame(accessUnit: ByteArray): Rebuild? {
        // in-band sets: the key frame itself is the format source
        val inBand = if (inBandSets) CodedVideoSize.inBandCodecSpecificData(codecId, accessUnit) else null
        // Snapshot before clearing, because this key frame is judged against the window it closes.
        val remembered = sinceKeyFrame.toList()
        sinceKeyFrame.clear() // a key frame starts a new window
        val keyFrameCsd = inBand ?: remembered
        val configChanged = if (inBand != null) {
            // only when the frame actually carries the sets: a set-less key frame on an
            // in-band codec must not trigger an empty-config rebuild
            keyFrameCsd.isNotEmpty() && !sameBuffers(keyFrameCsd, current)
        } else {
            // Out-of-band: changed only if some remembered payload is absent from the current
            // chain; repeats, subsets and an empty window count as unchanged.
            keyFrameCsd.any { set -> current.none { it.contentEquals(set) } }
        }
        // With nothing remembered, parse against the current chain so a plain key frame still
        // resolves its size.
        val parsed = CodedVideoSize.ofKeyFrame(codecId, accessUnit, keyFrameCsd.ifEmpty { current })
        // An unparseable size counts as unchanged, never as a size change.
        val sizeChanged = parsed?.let { it != (width to height) } ?: false
        if (!configChanged && !sizeChanged) return null
        // decoderCodecSpecificData applies the codec's config shape; an unresolvable size keeps the adopted one
        val csd = keyFrameCsd.takeIf { it.isNotEmpty() }?.let { decoderCodecSpecificData(codecId, it) } ?: current
        val size = parsed
            ?: (width to height) // the rebuild must still carry the last known format
        width = size.first
        height = size.second
        current = csd.map { it.copyOf() }
        return Rebuild(size.first, size.second, current, sizeChanged, configChanged)
    }

    /** a decoder rebuild verdict: the format to build with and what changed */
    class Rebuild(
        val width: Int,
        val height: Int,
        val codecSpecificData: List<ByteArray>,
        val sizeChanged: Boolean,
        val configChanged: Boolean,
        private val recoveryReason: String? = null,
    ) {
        /**
         * E.g. both changed gives "size+csd"; a recovery reason replaces this text.
         */
        val reason: String get() = recoveryReason ?: listOfNotNull(
            "size".takeIf { sizeChanged }, "csd".takeIf { configChanged },
        ).joinToString("+")
    }
}
