package com.example.bluetoothtest

/**
 * Gathers 20 ms Opus frames into records of [framesPerRecord] units and hands each record to
 * [emit] as (flags, first timestamp, body): one unit alone, two as a pair, three or more as a
 * batch. Timestamps count frames from [anchor], so the records of one capture are contiguous.
 * While muted, every frame is replaced by an Opus silence frame: listeners keep a running
 * stream and hear nothing of the microphone.
 */
class AudioLiveBatcher(
    private val framesPerRecord: Int,
    private val emit: (flags: Int, presentationTimeUs: Long, body: ByteArray) -> Unit,
) {
    init {
        require(framesPerRecord in 1..StreamProtocol.MAX_AUDIO_BATCH_PACKETS) {
            "Invalid audio live batch of $framesPerRecord frames"
        }
    }

    private val pending = ArrayList<StreamProtocol.Packet>(framesPerRecord)
    private var nextPtsUs = 0L

    /** Whether frames are replaced by silence. */
    @Volatile
    var muted = false
        private set

    /** The next frame's timestamp is [nowUs]. */
    @Synchronized
    fun anchor(nowUs: Long) {
        nextPtsUs = nowUs
    }

    /** Adds one encoded frame; a full record is emitted at once. */
    @Synchronized
    fun add(frame: ByteArray) {
        pending += StreamProtocol.Packet(StreamProtocol.FLAG_AUDIO, nextPtsUs, if (muted) SILENT_FRAME else frame)
        nextPtsUs += FRAME_US
        if (pending.size >= framesPerRecord) emitPending()
    }

    /** From now on frames go out as silence, the not yet emitted ones included. */
    @Synchronized
    fun mute() {
        muted = true
        for (i in pending.indices) pending[i] = pending[i].copy(payload = SILENT_FRAME)
    }

    @Synchronized
    fun unmute() {
        muted = false
    }

    /** Emits a partial record, if any frames wait. */
    @Synchronized
    fun flush() {
        if (pending.isNotEmpty()) emitPending()
    }

    private fun emitPending() {
        val record = when (pending.size) {
            1 -> pending[0]
            2 -> StreamProtocol.pairAudioPackets(pending[0], pending[1])
            else -> StreamProtocol.batchAudioPackets(pending)
        }
        pending.clear()
        emit(record.flags, record.presentationTimeUs, record.payload)
    }

    companion object {
        private const val FRAME_US = 20_000L

        /** A CELT fullband 20 ms mono frame that decodes to silence. */
        val SILENT_FRAME: ByteArray get() = byteArrayOf(0xF8.toByte(), 0xFF.toByte(), 0xFE.toByte())
    }
}
