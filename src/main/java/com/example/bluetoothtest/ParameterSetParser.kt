package com.example.bluetoothtest

/**
 * Bit-parses the in-band parameter sets via [AnnexBSyntax]. An oversized or missing set is a
 * [RuleViolation], as is a structural mismatch the parse can see (the SPS naming a different VPS, or the
 * PPS a different SPS).
 */
object ParameterSetParser {
    fun build(
        syntax: AnnexBSyntax,
        vps: ByteArray?,
        sps: ByteArray,
        pps: ByteArray,
        env: SizeEnvelope,
    ): ParameterSets {
        // The in-band NAL size cap first: an oversized set is a stated violation, not a parse error.
        listOfNotNull(vps, sps, pps).forEach { nal ->
            if (nal.size > 1024) {
                // nal[0] cannot go out of range here, because the size is already above 1024.
                throw RuleViolation(
                    5,
                    "parameter set of ${nal.size} bytes above 1024",
                    syntax.nalType(nal[0])
                )
            }
        }

        // A codec with a VPS type must bring its VPS.
        val vpsId = if (syntax.vpsType >= 0) {
            val v = vps ?: throw RuleViolation(
                5, "missing VPS"
            )
            // Parsing the VPS before the SPS means a missing or bad VPS is reported before any SPS
            // error.
            syntax.parseVps(v)
        } else -1
        val s = syntax.parseSps(sps, env)
        val p = syntax.parsePps(pps)

        // Structural consistency within the parameter sets (a decoder reads them together).
        if (syntax.vpsType >= 0 && s.vpsId != vpsId) {
            throw RuleViolation(
                5,
                "SPS vps id ${s.vpsId} does not name the VPS ($vpsId)"
            )
        }
        if (p.spsId != s.id) {
            throw RuleViolation(
                5,
                "PPS sps id ${p.spsId} does not name the SPS (${s.id})"
            )
        }

        // vps is passed on as given. It is required only when the codec has a VPS type.
        return ParameterSets(
            syntax.codec, vps, sps, pps,
            s.visibleWidth, s.visibleHeight, p.id,
            p.numExtraSliceHeaderBits,
            s.unusual
        )
    }
}
