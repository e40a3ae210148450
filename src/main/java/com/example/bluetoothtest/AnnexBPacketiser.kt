/*
 * Turns encoder output into single-slice Annex B packets, each NAL unit prefixed with a four-byte
 * start code. Both onCodecConfig and onAccessUnit scan their input into NAL units and pass them to
 * absorb, which keeps the latest VPS, SPS and PPS bytes and marks the parsed cache dirty when any
 * of them changes. getCachedSets reparses only when needed. IDR packets are prefixed with the
 * cached parameter sets and report the coded size. Accepted packets must have strictly increasing
 * timestamps.
 */
package com.example.bluetoothtest

class AnnexBPacketiser(val codec: AnnexBCodec) {

    private val syntax = AnnexBSyntax.of(codec)
    /**
     * Raw parameter set NAL bytes as last absorbed, from config buffers or in-band.
     */
    private var vps: ByteArray? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * Parsed form of the three sets above; it is rebuilt only when parsedDirty is set.
     */
    private var parsed: ParameterSets? = null
    private var parsedDirty = false
    /**
     * Set once media has been seen, so the next config buffer replaces the cached sets instead of
     * adding to them.
     */
    private var mediaSinceConfig = false
    private var lastPtsUs = Long.MIN_VALUE
    private var haveLastPts = false
    /**
     * Holds either a malformed-config message or a parse rule violation; any reparse clears it.
     */
    private var configProblem: String? = null

    fun onCodecConfig(bytes: ByteArray) {
        // After media, a new config starts from empty, so sets left over from an earlier stream
        // cannot mix with the new ones.
        if (mediaSinceConfig) { vps = null; sps = null; pps = null; parsedDirty = true }
        mediaSinceConfig = false
        val scan = AnnexB.scan(bytes, codec, maxNals = MAX_CONFIG_NALS)
        val ok = scan as? AnnexBScan.Ok
        if (ok != null) ok.nals.forEach { absorb(it) }
        else configProblem = "malformed codec config: " + (scan as AnnexBScan.Fail).reason
    }

    fun onAccessUnit(bytes: ByteArray, presentationTimeUs: Long): PacketiserResult {
        val scan = AnnexB.scan(bytes, codec, maxNals = MAX_INPUT_NALS)
        if (scan is AnnexBScan.Fail) return PacketiserResult.Error("malformed", scan.reason)
        val nals = (scan as AnnexBScan.Ok).nals

        // The unit is rejected before anything is absorbed. For HEVC every type up to 31 counts as
        // VCL.
        nals.firstOrNull { isVcl(it.type) && !syntax.isSlice(it.type) }?.let {
            return PacketiserResult.Error("unsupported_nal", "slice NAL type ${it.type}")
        }
        val slices = nals.filter { syntax.isSlice(it.type) }
        // A unit with no slice still updates the cached parameter sets.
        if (slices.isEmpty()) {
            nals.forEach(::absorb)
            mediaSinceConfig = true
            return PacketiserResult.Error("no_slice")
        }
        if (slices.size > 1) return PacketiserResult.Error("multi_slice")
        // Only slices, parameter sets and stripped types may appear, and only the slice is copied
        // into the output.
        nals.forEach {
            if (!syntax.isSlice(it.type) && !isParameterSet(it.type) && !syntax.isStripped(it.type)) {
                return PacketiserResult.Error("unsupported_nal", "NAL type ${it.type}")
            }
        }
        val slice = slices[0]

        // This runs before the reorder check, so a rejected unit's parameter sets still update the
        // cache.
        nals.forEach(::absorb)
        mediaSinceConfig = true

        // An equal timestamp is also rejected. The first packet always passes.
        if (haveLastPts && presentationTimeUs <= lastPtsUs) {
            return PacketiserResult.Error("reorder")
        }

        val idr = syntax.isIdr(slice.type)
        val out: ByteArray
        var res: Pair<Int, Int>? = null
        if (idr) {
            val ps = getCachedSets() ?: return PacketiserResult.Error(
                "no_parameter_sets", configProblem ?: "")
            val parts = ArrayList<ByteArray>(4)
            ps.vps?.let { parts.add(it) }
            // The order is VPS (when present), SPS, PPS, then the slice.
            parts.add(ps.sps); parts.add(ps.pps); parts.add(slice.bytes)
            out = join(parts)
            res = ps.codedWidth to ps.codedHeight
        } else {
            out = join(listOf(slice.bytes))
        }
        // The timestamp advances only when a packet is produced.
        lastPtsUs = presentationTimeUs
        haveLastPts = true
        return PacketiserResult.Packet(out, idr, res)
    }

    fun getCachedSets(): ParameterSets? {
        if (parsedDirty) reparse()
        return parsed
    }

    fun getConfigProblem(): String? = configProblem

    private fun isVcl(type: Int): Boolean = when (codec) {
        AnnexBCodec.HEVC -> type <= 31
        AnnexBCodec.H264 -> type in 1..5
    }

    private fun isParameterSet(type: Int): Boolean =
        type == syntax.vpsType || type == syntax.spsType || type == syntax.ppsType

    private fun absorb(nal: NalUnit) {
        when (nal.type) {
            syntax.vpsType -> if (vps?.contentEquals(nal.bytes) != true) {
                vps = nal.bytes; parsedDirty = true
            }
            syntax.spsType -> if (sps?.contentEquals(nal.bytes) != true) {
                sps = nal.bytes; parsedDirty = true
            }
            syntax.ppsType -> if (pps?.contentEquals(nal.bytes) != true) {
                pps = nal.bytes; parsedDirty = true
            }
        }
    }

    private fun reparse() {
        parsedDirty = false
        parsed = null
        configProblem = null
        val s = sps ?: return
        val p = pps ?: return
        // A negative vpsType means the codec needs no VPS.
        if (syntax.vpsType >= 0 && vps == null) return
        try {
            parsed = ParameterSetParser.build(syntax, vps, s, p, SizeEnvelope.UNBOUNDED)
        } catch (v: RuleViolation) {
            configProblem = "rule ${v.rule}: ${v.message}"
        }
    }

    private fun join(parts: List<ByteArray>): ByteArray {
        // ByteArray starts zeroed, so setting byte 3 to 1 writes 00 00 00 01. For parts of sizes
        // 10 and 3, the array holds 21 bytes and the second part's data starts at offset 18.
        val out = ByteArray(parts.sumOf { it.size + 4 })
        var o = 0
        for (p in parts) {
            out[o + 3] = 1
            p.copyInto(out, o + 4)
            o += p.size + 4
        }
        return out
    }

    private companion object {
        /**
         * Caps on how many NAL units a scan may return.
         */
        const val MAX_INPUT_NALS = 32
        const val MAX_CONFIG_NALS = 16
    }
}
