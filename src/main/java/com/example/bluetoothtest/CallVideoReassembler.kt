package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Strict bounded reassembler for call-video transport fragments.
 *
 * A fragment is a big-endian u32 total frame size + u32 offset + bytes.
 * Fragments are expected sequentially from offset zero; any inconsistency is
 * a hard integrity error.
 */
class CallVideoReassembler(
    private val maxPacketBytes: Int = 4_194_317
) {
    private var buffer: ByteArray? = null
    private var received = 0
    private var flags = 0
    private var discarding = false // gap recovery: drop until the next frame start
    private var generation: Int? = null

    /** True while a frame is partially received. */
    val inProgress: Boolean get() = buffer != null

    /**
     * Feed one fragment; returns the assembled frame when the final fragment
     * arrives, else null. Throws [IllegalArgumentException] on any framing or
     * consistency violation.
     */
    fun accept(recordFlags: Int, fragment: ByteArray): ByteArray? {
        // Bits 0 and 3: audio or codec-configuration flags.
        require(recordFlags and 9 == 0) {
            "Call video fragment carries audio or codec-configuration flags"
        }
        // At least one payload byte must follow the 8-byte header.
        require(fragment.size > 8) { "Empty call video fragment" }
        val header = ByteBuffer.wrap(
            fragment, 0, 8
        ).order(ByteOrder.BIG_ENDIAN)
        // The u32 fields are read as signed Int. A total above Int.MAX_VALUE comes out negative
        // and fails the range check below.
        val total = header.int
        val offset = header.int
        val length = fragment.size - 8
        val current = buffer
        // While discarding, fragments not at offset 0 are dropped without error. Only a frame
        // start ends discarding.
        if (current == null && discarding) {
            // Mid-frame garbage after a recovery gap — skip until the next start.
            if (offset != 0) return null
            discarding = false
        }
        if (current == null) {
            require(offset == 0) { "Call video fragment starts at offset $offset" }
            // This bounds the allocation to maxPacketBytes before anything is copied.
            require(total in 1..maxPacketBytes) { "Invalid fragmented call video size $total" }
            buffer = ByteArray(total)
            received = 0
            // The first fragment's flags are pinned, and every later fragment of the frame must
            // match them.
            flags = recordFlags
        } else {
            require(total == current.size) { "Call video fragment changed its total size" }
            require(offset == received) {
                "Call video fragment out of order: offset $offset, expected $received"
            }
            require(recordFlags == flags) { "Call video fragment changed its flags" }
        }
        val target = requireNotNull(buffer)
        // This is checked against the remaining space, so a fragment can never write past the
        // frame end.
        require(length <= target.size - received) { "Call video fragment overruns its frame" }
        System.arraycopy(fragment, 8, target, received, length)
        received += length
        if (received < target.size) return null
        // State is reset before returning, so the next fragment must begin a new frame.
        buffer = null
        received = 0
        return target
    }

    /**
     * Start (or keep) skipping until the next frame start. Returns true when it
     * had to abandon a partially received frame.
     */
    fun discardUntilFrameStart(): Boolean {
        val abandoned = inProgress
        buffer = null
        received = 0
        flags = 0
        discarding = true
        return abandoned
    }

    /**
     * Rebind to a transport generation. A generation switch drops any
     * partially received frame so fragments of different attempts are never
     * spliced together. Returns true when it had to abandon a partially
     * received frame.
     */
    fun enterLinkGeneration(gen: Int): Boolean {
        // The generation starts null, so the first call always resets. It leaves `discarding` as
        // it is.
        return if (generation == gen) {
            false
        } else {
            val abandoned = inProgress
            generation = gen
            buffer = null
            received = 0
            flags = 0
            abandoned
        }
    }

    /**
     * A non-fragment record arrived: it must not interleave inside a
     * fragmented frame, so this throws while a frame is mid-reassembly.
     */
    fun requireIdleFor(what: String) {
        require(!inProgress) { "$what arrived inside a fragmented call video frame" }
    }

}
