/*
 * Builds and parses GATT recovery messages. Each message starts with a type byte, the two magic
 * bytes `G` and `R`, and an op code, followed by a fixed-layout big-endian body. Encoders call
 * header to allocate the exact size and write that prefix, then fill the body with putU16 and
 * putU32. decode checks the prefix with isGr1 and switches on the op byte. It returns null for any
 * length, version, count or zero run that breaks the layout. No state is kept between calls.
 */
package com.example.bluetoothtest

/**
 * GATT recovery protocol envelope.
 *
 * Wire form: `0x02 0x47 0x52 op ...` ([TYPE] + ASCII `GR` + op code + body).
 *
 * Stateless encode/decode helpers.
 */
object Gr1 {
    /** Leading type byte, followed by ASCII `GR`. */
    const val TYPE: Byte = 0x02
    private const val MAGIC_G: Byte = 'G'.code.toByte()
    private const val MAGIC_R: Byte = 'R'.code.toByte()

    const val VERSION = 1
    private const val PREFIX_BYTES = 4 // TYPE + magic + op

    const val OP_HELLO = 0x01
    const val OP_NACK = 0x02
    const val OP_GONE = 0x03
    const val OP_HIGH = 0x04

    /** Client's offered history value count. */
    const val HISTORY_VALUES = 1024
    /** 256 KiB payload history. */
    const val HISTORY_BYTES = 256 * 1024
    const val HISTORY_MS = 2000
    const val MAX_RANGES = 8
    const val MAX_RUN = 0xFF

    const val HIGH_PER_SECOND = 2
    const val ROUND_MS = 250L
    const val HIGH_IDLE_MS = 200L
    const val TICK_MS = 50L

    const val RESEND_BUDGET_PERCENT = 25
    const val RESEND_FLOOR_BYTES_PER_SECOND = 1024

    const val MAX_REQUESTS = 3
    const val HELLO_REPEAT_MS = 1000L

    const val DEADLINE_MS = 1000L

    const val READER_NACKS_PER_SECOND = 20

    const val RESENDS_PER_SEQUENCE = 3
    const val MAX_OUT_OF_RANGE_NACK_RANGES = 8

    /**
     * A media sequence range. Here `[first, last]` is modular inside the unsigned 32-bit space
     * and `run >= 1`.
     */
    data class SeqRange(val first: Int, val run: Int) {
        /** Modulo-2^32 last sequence. */
        val last: Int get() = first + run - 1

        /**
         * Two inclusive ranges overlap exactly when each one's end is not before the other's
         * start; both comparisons go through seqAfter.
         */
        fun overlaps(otherFirst: Int, otherLast: Int): Boolean {
            return last.seqAfter(otherFirst) >= 0 && otherLast.seqAfter(first) >= 0
        }
    }

    sealed class Message {
        data class Hello(val historyValues: Int, val historyBytes: Int, val historyMs: Int) : Message()
        data class Nack(val ranges: List<SeqRange>) : Message()
        data class Gone(val range: SeqRange) : Message()
        data class High(val sequence: Int) : Message()
    }

    /**
     * Checks only the minimum length and the three leading bytes; decode validates the op code and
     * the body length.
     */
    fun isGr1(value: ByteArray): Boolean =
        value.size >= PREFIX_BYTES && value[0] == TYPE && value[1] == MAGIC_G && value[2] == MAGIC_R

    fun hello(
        values: Int = HISTORY_VALUES,
        bytes: Int = HISTORY_BYTES,
        ms: Int = HISTORY_MS,
    ): ByteArray = header(OP_HELLO, 9).also {
        // The Hello body fills indices 4 through 12: the version byte, a u16 value count, a u32
        // byte count and a u16 millisecond count, 13 bytes in all.
        it[4] = VERSION.toByte()
        putU16(it, 5, values)
        putU32(it, 7, bytes)
        putU16(it, 11, ms)
    }

    fun nack(ranges: List<SeqRange>): ByteArray {
        // Each count and run must fit one unsigned byte, so an empty list, more than 8 ranges or a
        // run outside 1..255 throws IllegalArgumentException.
        require(ranges.size in 1..MAX_RANGES && ranges.all { it.run in 1..MAX_RUN })
        // Each range takes five bytes after the count byte; for example, 2 ranges give 4 + 1 + 10
        // = 15 bytes.
        return header(OP_NACK, 1 + ranges.size * 5).also { target ->
            target[4] = ranges.size.toByte()
            ranges.forEachIndexed { index, range ->
                val at = 5 + index * 5
                putU32(target, at, range.first)
                target[at + 4] = range.run.toByte()
            }
        }
    }

    fun gone(range: SeqRange): ByteArray {
        require(range.run in 1..MAX_RUN)
        // A u32 first at index 4 and a run byte at index 8 make 9 bytes in all.
        return header(OP_GONE, 5).also {
            putU32(it, 4, range.first)
            it[8] = range.run.toByte()
        }
    }

    fun high(sequence: Int): ByteArray = header(OP_HIGH, 4).also { putU32(it, 4, sequence) }

    /**
     * The largest NACK range count whose complete encoded value fits [valueLimit].
     * It mirrors [nack] exactly: four envelope bytes, one count, then five bytes per range.
     */
    fun nackRangesFitting(valueLimit: Int): Int {
        // Below 10 bytes not even one range fits. A limit of 20 gives (20 - 4 - 1) / 5 = 3 ranges,
        // and limits of 45 or more are capped at 8.
        if (valueLimit < PREFIX_BYTES + 1 + 5) return 0
        return minOf(MAX_RANGES, (valueLimit - PREFIX_BYTES - 1) / 5)
    }

    /**
     * Total unsigned decoder. Malformed GATT input is always `null`.
     */
    fun decode(value: ByteArray): Message? {
        if (!isGr1(value)) return null
        return when (value[3].toInt() and 0xFF) {
            OP_HELLO -> {
                // The value must be exactly 13 bytes and carry this VERSION; any other version is
                // rejected rather than read.
                if (value.size != 13 || (value[4].toInt() and 0xFF) != VERSION) return null
                val historyValues = readU16(value, 5)
                val historyBytes = readU32(value, 7)
                // Zero value or byte counts are rejected, while a zero millisecond field is
                // accepted.
                if (historyValues == 0 || historyBytes == 0L) return null
                // Each offer is clamped to this side's own limits, so an offer of 2000 values
                // becomes 1024.
                Message.Hello(
                    minOf(historyValues, HISTORY_VALUES),
                    minOf(historyBytes, HISTORY_BYTES.toLong()).toInt(),
                    minOf(readU16(value, 11), HISTORY_MS),
                )
            }
            OP_NACK -> {
                if (value.size < 5) return null
                val count = value[4].toInt() and 0xFF
                // The length must match the count exactly: a count of 3 needs 5 + 15 = 20 bytes.
                if (count !in 1..MAX_RANGES || value.size != 5 + count * 5) return null
                val ranges = List(count) { index ->
                    val at = 5 + index * 5
                    // The unsigned u32 is narrowed to Int with its 32 bits kept.
                    SeqRange(readU32(value, at).toInt(), value[at + 4].toInt() and 0xFF)
                }
                if (ranges.any { it.run == 0 }) null else Message.Nack(ranges)
            }
            OP_GONE -> {
                if (value.size != 9) return null
                val run = value[8].toInt() and 0xFF
                if (run == 0) null else Message.Gone(SeqRange(readU32(value, 4).toInt(), run))
            }
            OP_HIGH -> if (value.size == 8) Message.High(readU32(value, 4).toInt()) else null
            else -> null
        }
    }

    private fun header(op: Int, bodyBytes: Int): ByteArray = ByteArray(PREFIX_BYTES + bodyBytes).also { target ->
        target[0] = TYPE
        target[1] = MAGIC_G
        target[2] = MAGIC_R
        target[3] = op.toByte()
    }

    /**
     * Big-endian: the high byte comes first, and only the low 16 bits of value are written.
     */
    private fun putU16(target: ByteArray, at: Int, value: Int) {
        target[at] = (value ushr 8).toByte()
        target[at + 1] = value.toByte()
    }

    /**
     * Big-endian write of all 32 bits; a negative Int produces its two's-complement bytes.
     */
    private fun putU32(target: ByteArray, at: Int, value: Int) {
        target[at] = (value ushr 24).toByte()
        target[at + 1] = (value ushr 16).toByte()
        target[at + 2] = (value ushr 8).toByte()
        target[at + 3] = value.toByte()
    }

    private fun readU16(source: ByteArray, at: Int): Int =
        ((source[at].toInt() and 0xFF) shl 8) or (source[at + 1].toInt() and 0xFF)

    /**
     * Returns a Long so that values of 2^31 or more stay non-negative until a caller narrows them.
     */
    private fun readU32(source: ByteArray, at: Int): Long =
        ((source[at].toLong() and 0xFF) shl 24) or
            ((source[at + 1].toLong() and 0xFF) shl 16) or
            ((source[at + 2].toLong() and 0xFF) shl 8) or
            (source[at + 3].toLong() and 0xFF)
}
