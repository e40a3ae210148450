package com.example.bluetoothtest

/**
 * Checks and normalizes the Annex B access units of one stream before they reach a decoder or the
 * link: one slice per unit, only the allowed NAL types, parameter sets that parse and fit the
 * stream's [width] x [height] envelope, and a key-frame flag that matches the slice. Stripped NAL
 * types (AUD, SEI, filler) are dropped from the accepted unit.
 *
 * Rules, as [AuVerdict.Reject.rule] reports them: 1 malformed Annex B, 2 NAL header or type,
 * 3 unit structure, 4 slice header, 5 parameter-set presence, 6 size, 7 VPS, 8 HEVC SPS,
 * 9 H.264 SPS, 10 PPS. Rules 6 to 9 describe the stream rather than one unit, so they close it; so
 * does a run of rejected units lasting [CLOSE_AFTER_REJECTING_MS] by [clockMs].
 */
class AccessUnitGate(
    val codec: AnnexBCodec,
    width: Int,
    height: Int,
    private val clockMs: () -> Long,
) {
    private val syntax = AnnexBSyntax.of(codec)
    private val envelope = SizeEnvelope(width, height)
    private var active: ParameterSets? = null
    private var rejectingSinceMs: Long? = null

    /** Rules one access unit; [flags] bit 2 marks it as a key frame. Not thread-safe. */
    fun check(accessUnit: ByteArray, flags: Int): AuVerdict {
        val flaggedKey = flags and KEY_FRAME_FLAG != 0
        val violation = try {
            return inspect(accessUnit, flaggedKey).also { rejectingSinceMs = null }
        } catch (v: RuleViolation) {
            v
        }
        if (violation.rule in STREAM_RULES) return AuVerdict.Close("rule ${violation.rule}: ${violation.message}")
        val now = clockMs()
        val since = rejectingSinceMs ?: now.also { rejectingSinceMs = it }
        if (now - since >= CLOSE_AFTER_REJECTING_MS) {
            return AuVerdict.Close("every access unit rejected for ${now - since} ms: ${violation.message}")
        }
        return AuVerdict.Reject(
            violation.rule,
            violation.nalType,
            accessUnit.size,
            violation.message ?: "",
            flaggedKey,
        )
    }

    private fun inspect(accessUnit: ByteArray, flaggedKey: Boolean): AuVerdict.Accept {
        val scan = AnnexB.scan(accessUnit, codec)
        if (scan is AnnexBScan.Fail) throw RuleViolation(1, "malformed access unit: ${scan.reason}")
        val nals = (scan as AnnexBScan.Ok).nals
        val kept = ArrayList<NalUnit>(nals.size)
        var vps: ByteArray? = null
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        var slice: NalUnit? = null
        for (nal in nals) {
            if (!syntax.headerValid(nal.bytes) || !syntax.isAllowed(nal.type)) {
                throw RuleViolation(2, "NAL type ${nal.type} not allowed", nal.type)
            }
            // Only trailing types may follow the slice.
            if (slice != null && !syntax.isTrailing(nal.type)) {
                throw RuleViolation(3, "NAL type ${nal.type} after the slice", nal.type)
            }
            if (syntax.isStripped(nal.type)) continue
            when (nal.type) {
                syntax.vpsType -> vps = nal.bytes.also { if (vps != null) repeated(nal) }
                syntax.spsType -> sps = nal.bytes.also { if (sps != null) repeated(nal) }
                syntax.ppsType -> pps = nal.bytes.also { if (pps != null) repeated(nal) }
                else -> slice = nal
            }
            kept += nal
        }
        val sliceNal = slice ?: throw RuleViolation(3, "no slice")
        val keyFrame = syntax.isIdr(sliceNal.type)
        if (keyFrame != flaggedKey) {
            throw RuleViolation(3, "key-frame flag $flaggedKey on slice type ${sliceNal.type}", sliceNal.type)
        }
        val carried = if (vps != null || sps != null || pps != null) {
            ParameterSetParser.build(
                syntax,
                vps,
                sps ?: throw RuleViolation(5, "PPS without SPS"),
                pps ?: throw RuleViolation(5, "SPS without PPS"),
                envelope,
            )
        } else {
            null
        }
        val sets = carried ?: active ?: throw RuleViolation(5, "no parameter sets yet", sliceNal.type)
        val header = syntax.parseSlice(sliceNal.bytes, sliceNal.type, sets.numExtraSliceHeaderBits)
        if (header.ppsId != sets.ppsId) {
            throw RuleViolation(4, "slice names PPS ${header.ppsId}, not ${sets.ppsId}", sliceNal.type)
        }
        // The sets become active only once the whole unit has passed.
        val activated = carried?.takeUnless { it.sameAs(active) }
        if (carried != null) active = carried
        val normalized = if (kept.size == nals.size) accessUnit else join(kept)
        return AuVerdict.Accept(normalized, keyFrame, activated, activated?.unusual ?: emptyList())
    }

    private fun repeated(nal: NalUnit): Nothing =
        throw RuleViolation(3, "parameter set ${nal.type} repeated", nal.type)

    private fun join(nals: List<NalUnit>): ByteArray {
        val out = ByteArray(nals.sumOf { it.bytes.size + AnnexB.START_CODE.size })
        var at = 0
        for (nal in nals) {
            AnnexB.START_CODE.copyInto(out, at)
            nal.bytes.copyInto(out, at + AnnexB.START_CODE.size)
            at += nal.bytes.size + AnnexB.START_CODE.size
        }
        return out
    }

    companion object {
        /** Packet flag bit of a key frame. */
        const val KEY_FRAME_FLAG = 2

        /** A stream whose units are all rejected for this long is closed. */
        const val CLOSE_AFTER_REJECTING_MS = 10_000L

        private val STREAM_RULES = 6..9

        /**
         * The parameter sets a key frame carries, parsed within a [maxWidth] x [maxHeight]
         * envelope; null when [accessUnit] is not a key frame, lacks a set, or a set does not parse.
         */
        fun keyFrameSets(codec: AnnexBCodec, accessUnit: ByteArray, maxWidth: Int, maxHeight: Int): ParameterSets? {
            val syntax = AnnexBSyntax.of(codec)
            val nals = (AnnexB.scan(accessUnit, codec) as? AnnexBScan.Ok)?.nals ?: return null
            if (nals.none { syntax.isIdr(it.type) }) return null
            fun set(type: Int) = nals.firstOrNull { it.type == type }?.bytes
            return try {
                ParameterSetParser.build(
                    syntax,
                    set(syntax.vpsType),
                    set(syntax.spsType) ?: return null,
                    set(syntax.ppsType) ?: return null,
                    SizeEnvelope(maxWidth, maxHeight),
                )
            } catch (_: RuleViolation) {
                null
            }
        }
    }
}
