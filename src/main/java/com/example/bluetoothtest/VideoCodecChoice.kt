/*
 * Ranks and filters the available video encoders for two contexts, streaming and private calls,
 * and returns each pick as a CodecChoice with a reason label. `automatic` builds the filtered,
 * ordered candidate list. `forStream` and `forCall` wrap that list: they apply a user choice, and
 * for calls also the peer decode mask, VP9-compatibility and bit-7 rules, before optional
 * power-aware or software-shortfall reordering. When `switches.anyNew` is false, both paths hand
 * off to the legacy orderer and its reason helper instead. The object keeps no mutable state of
 * its own; policy checks read DeviceFamilyPolicy and HcComponentHealth.
 */
package com.example.bluetoothtest

/**
 * Sender-side codec selection. One ranking drives two contexts:
 * stream (encoder pick and probe order) and private calls (negotiation
 * against the peer's decode-capability bits).
 */
object VideoCodecChoice {
    /** Lexicographic comparison of [rankKey] lists for the given mode. */
    private val rankComparator: (CodecChoiceMode) -> Comparator<Int> = { mode ->
        Comparator { a, b ->
            rankKey(mode, a).zip(rankKey(mode, b))
                .map { (x, y) -> x.compareTo(y) }
                .firstOrNull { it != 0 } ?: 0
        }
    }

    /**
     * Only a MEDIA_CODEC backend that also reports hardware acceleration counts as hardware; any
     * other backend is treated as software even when its flag is set.
     */
    private fun VideoCodec.isHardware(): Boolean =
        backend == VideoEncoderBackend.MEDIA_CODEC && hardwareAccelerated

    /** Call ranking: AV1, HEVC, VP9, AVC, then everything else. */
    private fun callRank(codecId: Int): Int = when (codecId) {
        // Lower values sort first. All ids outside these four share rank 4, so the stable sort
        // keeps them in their input order.
        3 -> 0
        5 -> 1
        2 -> 2
        4 -> 3
        else -> 4
    }

    /**
     * In STREAM mode the key is efficiency class, then a 0/1 flag (0 for id 3 or a UNIVERSAL id),
     * then the call rank as a tiebreak. Keys are compared element by element. For example, with an
     * equal efficiency class, a UNIVERSAL id beats a non-universal one whatever their call ranks.
     * In CALL mode, 5 ([1]) sorts before 4 ([3]).
     */
    fun rankKey(mode: CodecChoiceMode, codecId: Int): List<Int> = when (mode) {
        CodecChoiceMode.CALL -> listOf(callRank(codecId))
        CodecChoiceMode.STREAM -> listOf(
            StreamCodecCoverage.efficiencyClass(codecId),
            if (codecId != 3 && codecId !in StreamCodecCoverage.UNIVERSAL) 1 else 0,
            callRank(codecId),
        )
    }

    // -- automatic ordering --------------------------------------------------

    /** Preference gates (family switch + prefer_h264/hevc toggles). */
    private fun preferred(protocolId: Int, switches: CodecChoiceSwitches): Boolean = when (protocolId) {
        // Both the family switch and its prefer toggle must be on. Ids other than 4 and 5 always
        // pass this gate.
        4 -> switches.h264 && switches.preferHwAvc
        5 -> switches.hevc && switches.preferHevc
        else -> true
    }

    /** Why an hc(*) entry must never become an automatic result; null when
     *  policy alone would accept it. */
    private fun automaticExclusion(
        codec: VideoCodec,
        switches: CodecChoiceSwitches,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
    ): String? {
        // Entries that are not hc(*) always pass here, whatever their backend or policy state. The
        // checks run in a fixed order, so the first failing gate names the reason: a software HEVC
        // entry with preferHevc off reports "hevc_not_preferred", not "ineligible:software".
        if (!codec.isHcCodec) return null
        if (!preferred(codec.protocolId, switches)) {
            return if (codec.protocolId == 5) "hevc_not_preferred" else "avc_not_preferred"
        }
        // Software hc(*) is never eligible automatically.
        if (!codec.isHardware()) return "ineligible:software"
        // A non-null automaticBlock rejects the entry before the caller's excluded predicate is
        // asked.
        codec.automaticBlock?.let { return "ineligible:$it" }
        // The caller's predicate is consulted only once the hardware and block checks have passed.
        if (excluded(codec)) return "ineligible:policy"
        // Even a policy-accepted entry is skipped for a session it cannot hold.
        session?.let { s ->
            HcEncoderEligibility.sessionBlock(codec, s.width, s.height, s.fps)
                ?.let { return "ineligible:$it" }
        }
        // Null means every gate accepted the entry.
        return null
    }

    fun automatic(
        available: List<VideoCodec>,
        mode: CodecChoiceMode,
        switches: CodecChoiceSwitches,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
    ): List<VideoCodec> {
        // Every later step only filters or regroups this list, so its order breaks ties among
        // entries the rank comparator treats as equal.
        val ordered = automaticCandidates(available, switches.preferLibvpx)
        // The legacy lambda maps an encoder name back to its entry, so each name the orderer asks
        // about is expected to belong to an entry of available.
        if (!switches.anyNew) {
            return AutomaticEncoderChoice.order(ordered, switches.preferHwAv1) { name ->
                // The legacy orderer asks by encoder name.
                excluded(available.first { it.encoderName == name })
            }
        }
        // hc(*) entries that fail the excluded predicate are already dropped here. The av1Last
        // list therefore only catches hardware AV1 entries that are not hc(*) yet are
        // policy-excluded.
        val usable = ordered.filter { automaticExclusion(it, switches, session, excluded) == null }
        // Policy-excluded hardware AV1 stays in the list, but only at the very end.
        val av1Last = usable.filter { it.isHardware() && it.protocolId == 3 }
            .filter(excluded)
        // Hardware entries in rank order for the mode, then software.
        val hwPart = usable.filter { it.isHardware() && it !in av1Last }
            .sortedWith(compareBy(rankComparator(mode)) { it.protocolId })
        // Software entries keep their candidate order; only hardware entries are re-sorted by
        // rank.
        val swPart = usable.filter { !it.isHardware() && it !in av1Last }
        // With preferHwAv1 off, hardware AV1 moves behind all other hardware entries, keeping its
        // relative order: [AV1, HEVC, AVC] becomes [HEVC, AVC, AV1].
        val hw = if (switches.preferHwAv1) hwPart
                 else hwPart.filterNot { it.protocolId == 3 } +
                     hwPart.filter { it.protocolId == 3 }
        // libvpx entries are pulled out of the software part so they can sit ahead of hardware
        // AVC.
        val libvpx = swPart.filter { it.backend == VideoEncoderBackend.NATIVE_LIBVPX }
        // libvpx goes in front of the first hardware AVC entry.
        val insertAt = hw.indexOfFirst { it.protocolId == 4 }.let { if (it < 0) hw.size else it }
        // Final order: hardware before the first AVC, then libvpx, then the remaining hardware,
        // then other software, then av1Last. For example, hw [HEVC, AVC], software [S, L] with L
        // being libvpx gives [HEVC, L, AVC, S]. With no hardware AVC, insertAt is hw.size and
        // libvpx follows all hardware.
        return hw.subList(0, insertAt) + libvpx +
            hw.subList(insertAt, hw.size) + (swPart - libvpx.toSet()) + av1Last
    }

    /** Manual picker: automatic-eligible entries first (selectable), then the
     *  rest — nothing is removed, so nothing silently "disappears". */
    fun pickerOrder(
        available: List<VideoCodec>,
        switches: CodecChoiceSwitches,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
    ): List<VideoCodec> {
        // The picker always uses STREAM ranking. The appended remainder keeps the order of
        // available, and membership is tested by equality.
        val automatic = automatic(available, CodecChoiceMode.STREAM, switches, session, excluded)
        return automatic + available.filterNot { it in automatic }
    }

    // -- call negotiation ----------------------------------------------------

    /** Cheapest VP9 candidate (lowest selection priority). */
    private fun bestVp9(available: List<VideoCodec>, switches: CodecChoiceSwitches): VideoCodec? =
        automaticCandidates(available, switches.preferLibvpx)
            .filter { it.protocolId == 2 }.minByOrNull { it.selectionPriority }

    /**
     * Private-call negotiation. [peerDecodeMask] holds the peer's advertised
     * decode capabilities.
     */
    fun forCall(
        requested: VideoCodec,
        userChoice: Boolean,
        available: List<VideoCodec>,
        peerDecodeMask: Int,
        switches: CodecChoiceSwitches,
        familyVp9: Boolean,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
        staticIneligibility: Map<Int, String> = emptyMap(),
    ): CodecChoice {
        // The legacy negotiator may return null; the reason is then derived as if requested had
        // been sent, while ordered stays empty.
        if (!switches.anyNew) {
            val sent = privateCallCodecForPeer(
                requested,
                available,
                peerDecodeMask,
                switches.preferLibvpx,
            )
            return CodecChoice(
                sent = sent,
                ordered = listOfNotNull(sent),
                reason = legacyReason(
                    sent = sent ?: requested,
                    requested = requested,
                    available = available,
                    userChoice = userChoice,
                    switches = switches,
                    peerDecodeMask = peerDecodeMask,
                    excluded = excluded,
                ),
                requested = requested,
            )
        }
        // Notes are collected along the way and travel with every CodecChoice returned below.
        val notes = mutableListOf<String>()
        // Bit 7 only counts when the VP9 bit (bit 0) is also set.
        val bit7 = (peerDecodeMask and 0x80) != 0
        // Example: mask 0x81 makes bit 7 count; mask 0x80 alone adds the note and is otherwise
        // ignored.
        val bit7Counts = bit7 && (peerDecodeMask and 0x01) != 0
        if (bit7 && !bit7Counts) {
            notes.add("bit7_without_vp9_ignored")
        }
        // The VP9 option comes straight from automaticCandidates. It is not checked by
        // automaticExclusion or excluded, so it can be an entry that automatic() dropped.
        val vp9Option = bestVp9(available, switches)
        val automatic = automatic(available, CodecChoiceMode.CALL, switches, session, excluded)
        // Only entries the peer can decode stay in the call order; a peer mask sharing no bits
        // with any entry empties it.
        var ordered = automatic.filter { codec -> decodes(peerDecodeMask, codec) }
        // Bit 4: the peer decodes AV1 in software only; AV1 moves behind the
        // last hardware HEVC/VP9 entry.
        if ((peerDecodeMask and 0x10) != 0) ordered = demoteAv1(ordered)
        if (userChoice) {
            // An explicit user choice goes first when the peer can decode it.
            val forced = if (familyVp9 && requested.protocolId in CALL_VP9_COMPATIBILITY_CODECS) {
                vp9Option ?: requested
            } else {
                requested
            }
            // The forced codec goes first even if automatic() excluded it, and any copy of it is
            // removed from the rest of the list.
            if (decodes(peerDecodeMask, forced)) {
                return CodecChoice(
                    sent = forced,
                    ordered = listOf(forced) + ordered.filterNot { it == forced },
                    reason = if (forced != requested) {
                        "family_vp9_compatibility"
                    } else {
                        "user_choice"
                    },
                    requested = requested,
                    notes = notes,
                )
            }
            // Falling back uses the decode-filtered order, whose first entry may be null when the
            // peer decodes nothing.
            notes.add("user_choice_not_decodable")
            return CodecChoice(
                sent = ordered.firstOrNull(),
                ordered = ordered,
                reason = "user_choice_fallback",
                requested = requested,
                notes = notes,
            )
        }
        var forcedReason: String? = null
        val topAuto = automatic.firstOrNull()
        // The VP9-family test looks at the top of the unfiltered automatic list, not the
        // decode-filtered order. The VP9 option can therefore be prepended even if it was absent
        // from ordered.
        when {
            familyVp9 &&
                topAuto != null &&
                topAuto.protocolId in CALL_VP9_COMPATIBILITY_CODECS &&
                vp9Option != null &&
                decodes(peerDecodeMask, vp9Option) -> {
                ordered = listOf(vp9Option) + ordered.filterNot { it == vp9Option }
                forcedReason = "family_vp9_compatibility"
            }
            // Example: ordered [AV1hw, HEVChw, VP9] with bit7AllowsHwHevc on becomes [HEVChw, VP9,
            // AV1hw]. With it off, the result is [VP9, AV1hw, HEVChw].
            bit7Counts && vp9Option != null -> {
                val advertisedHardwareHevc =
                    if (switches.bit7AllowsHwHevc) {
                        ordered.filter { it.isHardware() && it.protocolId == 5 }
                    } else {
                        emptyList()
                    }
                if (advertisedHardwareHevc.isNotEmpty()) {
                    notes.add("bit7_hw_hevc_first")
                }
                val priority = advertisedHardwareHevc + vp9Option
                ordered = priority + ordered.filterNot { it == vp9Option || it in advertisedHardwareHevc }
                forcedReason = "peer_prefers_vp9"
            }
        }
        // Power-aware reordering applies only when nothing was forced.
        val powerAware = if (forcedReason == null) {
            // A non-null result means the power-aware pass reordered the list; null keeps the
            // current order.
            val r = CodecPowerAware.reorder(ordered, switches.power, switches.powerAware, excluded)
            if (r != null) ordered = r
            r
        } else null
        // A measured slow software bucket may reorder toward hardware AVC
        // (only when nothing else reordered).
        val sw = if (forcedReason == null && powerAware == null) {
            // This runs only when neither a forced rule nor the power-aware pass changed the
            // order, so at most one reordering reason applies.
            val r = SoftwareEncoderShortfall.reorder(ordered, switches.swShortfall, switches.slowSoftware, excluded)
            if (r != null) ordered = r
            r
        } else null
        val sent = ordered.firstOrNull()
        val reason = when {
            sent == null -> "no_common_codec"
            // The forced reason is kept only when VP9 actually leads. When bit 7 puts hardware
            // HEVC first, no reorder pass ran, so the reason comes from automaticReason.
            forcedReason != null && sent == vp9Option -> forcedReason!!
            powerAware != null ->
                CodecPowerAware.reason(sent)
            sw != null ->
                "sw_shortfall_prefers_hw_avc"
            else -> automaticReason(
                sent,
                available,
                CodecChoiceMode.CALL,
                switches,
                session,
                excluded,
                peerDecodeMask,
                staticIneligibility,
            )
        }
        return CodecChoice(
            sent = sent,
            ordered = ordered,
            reason = reason,
            requested = requested,
            notes = notes,
            powerApplied = powerAware != null,
            shortfallApplied = sw != null,
        )
    }

    /**
     * A codec is decodable when its capability bits overlap the peer mask in at least one bit.
     */
    private fun decodes(mask: Int, codec: VideoCodec): Boolean =
        (codecCapabilityMask(codec.protocolId) and mask) != 0

    /**
     * Example: [AV1, HEVChw, AVC, VP9hw, X] has its last hardware HEVC/VP9 at index 3 and becomes
     * [HEVChw, AVC, VP9hw, AV1, X]. AV1 entries already past that index stay where they are.
     */
    private fun demoteAv1(list: List<VideoCodec>): List<VideoCodec> {
        val av1 = list.filter { it.protocolId == 3 }
        if (av1.isEmpty()) return list
        val hardware = list.indexOfLast {
            it.isHardware() &&
                (it.protocolId == 5 || it.protocolId == 2)
        }
        if (hardware < 0) return list
        return list.subList(0, hardware + 1).filterNot { it in av1} +
            av1.filter { list.indexOf(it) <= hardware } +
            list.subList(hardware + 1, list.size)
    }

    // -- stream selection ----------------------------------------------------

    /**
     * Stream encoder selection. [staticIneligibility] supplies per-codec
     * reasons used when no hardware component exists for a codec.
     */
    fun forStream(
        requested: VideoCodec,
        userChoice: Boolean,
        available: List<VideoCodec>,
        switches: CodecChoiceSwitches,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
        staticIneligibility: Map<Int, String> = emptyMap(),
    ): CodecChoice {
        // The legacy stream path sends the requested codec as is, without consulting the available
        // list for ordering.
        if (!switches.anyNew) {
            return CodecChoice(
                requested, listOf(requested),
                legacyReason(requested, requested, available, userChoice, switches, null, excluded),
                requested,
            )
        }
        val automatic = automatic(available, CodecChoiceMode.STREAM, switches, session, excluded)
        // A user choice is sent even when automatic() excluded it; the eligible entries follow it.
        if (userChoice) {
            val ordered = listOf(requested) + automatic.filterNot { it == requested }
            return CodecChoice(requested, ordered, "user_choice", requested)
        }
        // Power-aware reordering takes precedence: the shortfall pass is tried only when this one
        // returns null.
        val powerAware = CodecPowerAware.reorder(
            automatic,
            switches.power,
            switches.powerAware,
            excluded,
        )
        if (powerAware != null) {
            return CodecChoice(
                sent = powerAware.first(),
                ordered = powerAware,
                reason = CodecPowerAware.reason(powerAware.first()),
                requested = requested,
                powerApplied = true,
            )
        }
        val sw = SoftwareEncoderShortfall.reorder(
            automatic, switches.swShortfall, switches.slowSoftware, excluded,
        )
        if (sw != null) {
            return CodecChoice(
                sent = sw.first(),
                ordered = sw,
                reason = "sw_shortfall_prefers_hw_avc",
                requested = requested,
                shortfallApplied = true,
            )
        }
        // With no eligible entry, the requested codec is reported as sent while the ordered list
        // stays empty.
        val sent = automatic.firstOrNull() ?: requested
        return CodecChoice(
            sent, automatic,
            automaticReason(
                sent,
                available,
                CodecChoiceMode.STREAM,
                switches,
                session,
                excluded,
                null,
                staticIneligibility,
            ),
            requested,
        )
    }

    // -- compatibility shim --------------------------------------------------

    private fun legacyReason(
        sent: VideoCodec,
        requested: VideoCodec,
        available: List<VideoCodec>,
        userChoice: Boolean,
        switches: CodecChoiceSwitches,
        peerDecodeMask: Int?,
        excluded: (VideoCodec) -> Boolean,
    ): String = AutomaticEncoderChoice.reason(
        sent,
        requested,
        available,
        userChoice,
        switches.preferHwAv1,
        peerDecodeMask,
    ) { name -> available.firstOrNull { it.encoderName == name }?.let(excluded) == true }.label

    private fun peerSkip(protocolId: Int): String = when (protocolId) {
        5 -> "peer_no_hevc_decode"
        3 -> "peer_no_av1_decode"
        4 -> "peer_no_avc_decode"
        else -> "peer_no_vp9_decode"
    }

    // -- reason derivation ---------------------------------------------------

    fun automaticReason(
        sent: VideoCodec,
        available: List<VideoCodec>,
        mode: CodecChoiceMode,
        switches: CodecChoiceSwitches,
        session: CodecSession?,
        excluded: (VideoCodec) -> Boolean,
        peerDecodeMask: Int?,
        staticIneligibility: Map<Int, String> = emptyMap(),
    ): String {
        // AV1 and VP9 are always ranked; HEVC and AVC only when their family switch is on. The
        // list is sorted with the same comparator as automatic(), and each higher-ranked codec is
        // checked for a reason it lost.
        var ranks = listOf(3, 5, 2, 4)
            .filter { it == 2 || it == 3 ||
                it == 5 && switches.hevc || it == 4 && switches.h264 }
            .sortedWith(rankComparator(mode))
        val sentIsHardware = sent.isHardware()
        for (protocol in ranks) {
            // The walk stops at the sent codec's own rank only for hardware; a software pick
            // checks every ranked codec.
            if (sentIsHardware && protocol == sent.protocolId) break
            // The hardware entry is looked up in available, not in the ordered list, so codecs
            // dropped earlier are still examined.
            val hardware = available.filter { it.isHardware() && it.protocolId == protocol }
                .firstOrNull()
            if (hardware == null) {
                // No hardware component for this codec: report its static reason, if any.
                staticIneligibility[protocol]?.let { return "ineligible:$it" }
                continue
            }
            // AV1 with preferHwAv1 off returns immediately, while a policy-excluded hardware AV1
            // is skipped silently.
            if (protocol == 3) {
                if (!switches.preferHwAv1) return EncoderChoiceReason.HW_AV1_NOT_PREFERRED.label
                if (excluded(hardware)) continue
            } else {
                // Any other codec reports the first failing gate of automaticExclusion; a
                // non-hc(*) entry always passes and the walk continues to the peer checks.
                automaticExclusion(hardware, switches, session, excluded)?.let { return it }
            }
            // Streams pass a null mask, so the peer checks apply only to calls.
            peerDecodeMask?.let { mask ->
                if (codecCapabilityMask(protocol) and mask == 0) return peerSkip(protocol)
                if (protocol == 3 && (mask and 0x10) != 0) {
                    return "peer_av1_software"
                }
            }
        }
        // These labels are reached only when no higher-ranked codec supplied a reason.
        if (sentIsHardware && sent.protocolId == 3) return EncoderChoiceReason.HW_AV1_PREFERRED.label
        if (sentIsHardware && sent.protocolId == 5) return "hw_hevc_preferred"
        if (sentIsHardware && sent.protocolId == 4) return "hw_avc_preferred"
        // Every other outcome, including hardware VP9 and all software picks, is reported with the
        // NO_HW_AV1 label.
        return EncoderChoiceReason.NO_HW_AV1.label
    }

    /** Policy exclusion for hardware AV1, AVC and HEVC encoders. */
    fun policyExcluded(codec: VideoCodec): Boolean = when (codec.protocolId) {
        3 -> AutomaticEncoderChoice.policyExcluded(codec.encoderName)
        // AVC and HEVC are excluded when a matched policy effect blocks automatic use, or when
        // component health marks the encoder ineligible.
        4 -> matchedEffects(codec)
            .any { it is NoAutomaticHardwareAvc } ||
            HcComponentHealth.isIneligible(codec.encoderName)
        5 -> matchedEffects(codec)
            .any { it is NoAutomaticHardwareHevc } ||
            HcComponentHealth.isIneligible(codec.encoderName)
        else -> false
    }

    /** Effects of the active, universal policy entries whose component matches the encoder. */
    private fun matchedEffects(codec: VideoCodec) = run {
        // An entry counts only when it is not proposed, its matcher is universal, its id is not
        // switched off and its component matches the encoder name; a null component never matches.
        val encoderName = codec.encoderName
        val switchedOff = DeviceFamilyPolicy.switchedOff
        DeviceFamilyPolicy.entries
            .filter { entry ->
                !entry.proposed &&
                    entry.matcher.universal &&
                    !DevicePolicyOff.isOff(entry.id, switchedOff) &&
                    entry.component?.matches(encoderName) == true
            }
            .flatMap { it.effects }
    }

    // -- BENCHMARK log line --------------------------------------------------

    fun logLine(
        role: String,
        choice: CodecChoice,
        switches: CodecChoiceSwitches,
        peerDecodeMask: Int?,
    ): String {
        // A choice with no sent codec is logged under the requested encoder.
        val sent = choice.sent ?: choice.requested
        val base = "BENCHMARK encoder_choice: role=$role " +
            "| encoder=${sent.encoderName} | codec=${VideoCodecMap.label(sent.protocolId)} " +
            "| hardware=${sent.hardwareAccelerated} " +
            "| prefer_hw_av1=${switches.preferHwAv1} " +
            "| peer_decode_mask=${peerDecodeMask ?: "-"} " +
            "| reason=${choice.reason}" +
            if (switches.preferLibvpx || sent.backend == VideoEncoderBackend.NATIVE_LIBVPX) {
                " | prefer_libvpx=${switches.preferLibvpx}"
            } else {
                ""
            }
        // Legacy mode stops after the base fields.
        if (!switches.anyNew) return base
        // The extended fields add the ordered list, with "none" when empty, the power state and,
        // when enabled, the sorted slow software buckets.
        return base +
            " | hevc=${switches.hevc} | h264=${switches.h264} " +
            "| prefer_hevc=${switches.preferHevc} | prefer_hw_avc=${switches.preferHwAvc} " +
            "| requested=${choice.requested.encoderName} " +
            "| list=${choice.ordered.joinToString(",") { it.encoderName }.ifEmpty { "none" }}" +
            // Encoder envelope points, plus the power state and switch.
            (sent.envelope?.let { " | fps_points=${it.label()}" } ?: "") +
            " | power=${switches.power.label} | codec_power_aware=${switches.powerAware}" +
            // Which slow software buckets triggered the shortfall routing.
            (if (switches.swShortfall) {
                " | sw_shortfall=true | slow=${switches.slowSoftware.sorted().joinToString(",").ifEmpty { "none" }}"
            } else {
                ""
            }) +
            (if (choice.notes.isEmpty()) "" else " | notes=${choice.notes.joinToString(",")}")
    }
}
