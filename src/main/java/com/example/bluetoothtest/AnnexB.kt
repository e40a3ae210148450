package com.example.bluetoothtest

/**
 * Annex B bitstream walker and RBSP helpers for H.264/HEVC.
 *
 * [scan] walks at most maxNals NAL units per access unit; unescape
 * reads at most a fixed byte budget.
 */
object AnnexB {
    /** Default NAL limit for [scan]. */
    const val MAX_NALS_PER_ACCESS_UNIT = 8

    /** Unescape budget for parameter-set readers. */
    const val PARAMETER_SET_BUDGET = 512

    /** Maximum parameter-set NAL size in bytes. */
    const val MAX_PARAMETER_SET_NAL_BYTES = 1024

    /** Unescape budget for slice-header readers. */
    const val SLICE_HEADER_BUDGET = 64

    /**
     * This is the 4-byte form that withStartCode writes.
     */
    val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** NAL type from the first NAL byte (H.264: low 5 bits; HEVC: bits 1..6). */
    fun nalType(codec: AnnexBCodec, first: Byte): Int {
        val b = first.toInt() and 0xFF
        // For example, H.264 0x67 gives 7, and HEVC 0x40 gives 32.
        return if (codec == AnnexBCodec.HEVC) (b shr 1) and 0x3F else b and 0x1F
    }

    /** NAL header size: HEVC is 2 bytes, H.264 1. */
    fun headerBytes(codec: AnnexBCodec): Int = if (codec == AnnexBCodec.HEVC) 2 else 1

    fun scan(payload: ByteArray, codec: AnnexBCodec, maxNals: Int = MAX_NALS_PER_ACCESS_UNIT): AnnexBScan {
        val n = payload.size
        if (n == 0) return AnnexBScan.Fail("empty_payload", emptyList())
        val nals = ArrayList<NalUnit>()
        // The payload must open with a start code at offset 0; leading bytes of any other kind
        // fail.
        var s = startCodeEnd(payload, 0)
        if (s < 0) return AnnexBScan.Fail("no_start_code", nals)
        val minNal = headerBytes(codec)
        while (true) {
            // The limit is checked before each NAL, so a payload holding more than maxNals fails
            // and returns the NALs found so far.
            if (nals.size >= maxNals) return AnnexBScan.Fail("too_many_nals", nals)
            // Look for the next start code (0x000001 / any 4-byte form).
            var i = s
            var nalEnd = -1
            var nextStart = -1
            while (i < n) {
                if (payload[i].toInt() == 0 && i + 1 < n && payload[i + 1].toInt() == 0) {
                    // A trailing 00 00 ends the last NAL, and nothing follows it.
                    if (i + 2 >= n) {
                        nalEnd = i
                        break
                    }
                    val b2 = payload[i + 2].toInt() and 0xFF
                    if (b2 == 0) {
                        // 00 00 00 (+1): the zero runs into the start code.
                        var z = i + 2
                        while (z < n && payload[z].toInt() == 0) z++
                        if (z >= n) { nalEnd = i; break }
                        if (payload[z].toInt() == 1) {
                            nalEnd = i
                            nextStart = z + 1
                            break
                        }
                        // A zero run not ending in 0x01: malformed.
                        return AnnexBScan.Fail("forbidden_zero_run", nals)
                    }
                    if (b2 == 1) { nalEnd = i; nextStart = i + 3; break }
                    if (b2 == 2) return AnnexBScan.Fail("forbidden_000002", nals)
                    // b2 == 3: emulation prevention byte; keep scanning past it.
                    if (b2 == 3 && i + 3 < n && (payload[i + 3].toInt() and 0xFF) > 3) {
                        return AnnexBScan.Fail("bad_escape", nals)
                    }
                    // A third byte above 3 is ordinary data, and the scan resumes after it.
                    i += 3
                    continue
                }
                i++
            }
            // The last NAL runs to the end of the payload, minus any trailing zero bytes.
            if (nalEnd < 0) { nalEnd = n; while (nalEnd > s && payload[nalEnd - 1].toInt() == 0) nalEnd-- }
            // This also rejects an empty NAL between adjacent start codes.
            if (nalEnd - s < minNal) return AnnexBScan.Fail("short_nal", nals)
            nals.add(NalUnit(nalType(codec, payload[s]), payload.copyOfRange(s, nalEnd)))
            if (nextStart < 0) return AnnexBScan.Ok(nals)
            s = nextStart
        }
    }

    private fun startCodeEnd(b: ByteArray, at: Int): Int = when {
        b.size >= at + 3 && b[at].toInt() == 0 && b[at + 1].toInt() == 0 && b[at + 2].toInt() == 1 -> at + 3
        b.size >= at + 4 && b[at].toInt() == 0 && b[at + 1].toInt() == 0 && b[at + 2].toInt() == 0 && b[at + 3].toInt() == 1 -> at + 4
        else -> -1
    }

    /**
     * EBSP -> RBSP: drop emulation_prevention_three_bytes ( 0x000003 ).
     * Output is capped at [budget] bytes; input beyond that is cut off.
     */
    fun unescape(nal: ByteArray, from: Int, budget: Int): ByteArray {
        // Out is sized to the smaller of budget and the bytes left. A from past the end yields an
        // empty array.
        val out = ByteArray(minOf(budget, maxOf(0, nal.size - from)))
        var o = 0
        var zeros = 0
        var i = from
        while (i < nal.size && o < out.size) {
            val b = nal[i].toInt() and 0xFF
            // 00 00 03 01 becomes 00 00 01. Zeros reset after each dropped 03, so 00 00 03 00 00
            // 03 drops both.
            if (zeros >= 2 && b == 3) { zeros = 0; i++; continue } // escape byte
            out[o++] = b.toByte()
            zeros = if (b == 0) zeros + 1 else 0
            i++
        }
        // Out is trimmed when escapes were dropped or the input ran out first.
        return if (o == out.size) out else out.copyOf(o)
    }

    fun parameterSetReader(nal: ByteArray, codec: AnnexBCodec, rule: Int, type: Int): BitReader =
        BitReader(unescape(nal, headerBytes(codec), PARAMETER_SET_BUDGET), rule, type)

    fun sliceReader(nal: ByteArray, codec: AnnexBCodec, type: Int): BitReader =
        BitReader(unescape(nal, headerBytes(codec), SLICE_HEADER_BUDGET), 4, type)

    fun withStartCode(nal: ByteArray): ByteArray {
        val o = ByteArray(nal.size + 4)
        // Bytes 0 to 2 stay zero, which makes the prefix 00 00 00 01.
        o[3] = 1
        System.arraycopy(nal, 0, o, 4, nal.size)
        return o
    }
}
