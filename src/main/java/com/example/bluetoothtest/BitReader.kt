package com.example.bluetoothtest

// MSB-first bit reader over a byte array, with the Exp-Golomb helpers RBSP parsing needs.
//
// Every malformed input — read past the end, an Exp-Golomb run longer than 31 zeros, a value
// above the caller's limit — throws RuleViolation. Nothing here returns a wrong value by
// continuing, and every read is bounds-checked before any bit is touched, so the loops always
// terminate.
class BitReader(private val data: ByteArray, private val rule: Int, private val nalType: Int = -1) {

    private var bit: Long = 0
    private val totalBits: Long = data.size.toLong() * 8
    private fun fail(msg: String): Nothing = throw RuleViolation(rule, msg, nalType)

    fun bitsLeft(): Long = totalBits - bit

    fun flag(): Boolean = u(1) == 1

    fun u(n: Int): Int {
        require(n in 0..31)
        return bits(n).toInt()                                 // n <= 31 always fits
    }

    fun bits(n: Int): Long {
        if (n == 0) return 0
        // Checked before any bit is read, so a failing read leaves the position unchanged.
        if (bit + n.toLong() > totalBits) fail("read past end or parse budget")
        var v = 0L
        var left = n
        while (left > 0) {
            val byteIdx = (bit shr 3).toInt()
            val bitIdx = (bit and 7L).toInt()
            val take = minOf(left, 8 - bitIdx)
            val cur = data[byteIdx].toInt() and 0xFF           // current byte, MSB-first
            // With bitIdx=2 and take=3 on 0xB4 (10110100), (0xB4 ushr 3) and 7 = 110, the bits at
            // positions 2..4.
            val chunk = (cur ushr (8 - bitIdx - take)) and ((1 shl take) - 1)
            v = (v shl take) or chunk.toLong()
            bit += take
            left -= take
        }
        return v
    }

    fun skip(n: Int) {
        if (n < 0 || bit + n.toLong() > totalBits) fail("skip past end or parse budget")
        bit += n
    }

    fun ue(): Long {
        var zeros = 0
        while (true) {
            if (bit >= totalBits) fail("ue past end or parse budget")
            // Reads a single bit in place; the check above keeps the byte index in range.
            val b = (data[(bit shr 3).toInt()].toInt() ushr (7 - (bit and 7L).toInt())) and 1
            bit++
            if (b == 1) break
            zeros++
            if (zeros > 31) fail("ue with more than 31 leading zeros")
        }
        val suffix = bits(zeros)                               // <= 31 bits: never overflows
        // For codeword 00101 there are two zeros and the suffix is 01, giving (4 - 1) + 1 = 4.
        return (1L shl zeros) - 1 + suffix
    }

    fun ue(max: Int): Int {
        val v = ue()
        if (v > max) fail("ue value $v above $max")
        return v.toInt()
    }

    fun se(): Long {
        val k = ue()
        // Odd codes are positive and even codes are negative: k=0→0, 1→1, 2→-1, 3→2.
        return if (k and 1L == 1L) (k + 1) / 2 else -(k / 2)
    }

}
