package com.example.bluetoothtest

/**
 * Estimates live-mesh throughput with the transport-specific policy.  The
 * calculation is deterministic and side-effect-free.
 */
object MeshBandwidthEstimator {
    private const val AUDIO_LIVE_FRAMING_BYTES = 198
    private const val AUDIO_RECORDS_PER_SECOND = 25
    const val TRANSPORT_MARGIN: Double = 0.20

    /**
     * Conservative application-payload capacity, not the PHY rate.  Both BLE
     * modes share the same budget; RFCOMM gets a higher one.
     */
    fun safeAggregateKbps(transport: BluetoothTransportOption): Double = when (transport) {
        BluetoothTransportOption.BLE_L2CAP,
        BluetoothTransportOption.BLE_GATT -> 700.0
        BluetoothTransportOption.CLASSIC_RFCOMM -> 800.0
    }

    fun estimate(
        settings: VideoSettings,
        transport: BluetoothTransportOption,
        role: MeshNodeRole,
        plannedChildren: Int,
        // Maps the per-link load to a measured aggregate capacity.  When
        // omitted, the conservative transport floor is used instead.
        measuredAggregateKbps: ((Double) -> Double)? = null,
        baseLayerShare: Double? = null
    ): MeshBandwidthEstimate {
        require(plannedChildren >= 0)
        // Converts the settings bitrate to kbps. For example, 300_000 becomes 300.
        val videoKbps = settings.bitRate / 1_000
        val applicationOverheadKbps = appHeaderKbps(settings.fps)
        // Full per-link load, including the transport margin.
        val uniqueBytePerMinuteKbps = perLinkKbps(videoKbps, settings.fps)
        // The callback receives the full per-link load, so a measured capacity can vary with link
        // rate.
        val maximumAggregateKbps =
            measuredAggregateKbps?.invoke(uniqueBytePerMinuteKbps) ?: safeAggregateKbps(transport)

        // A child that decodes only the base layer can receive a cheaper
        // stream, which lets a fixed radio budget serve more links.  The
        // base-only cost includes the same constant framing and
        // transport-margin load as any other link.
        val baseLinkKbps = baseLayerShare?.let {
            // The base video rate is truncated. At 30 fps, share 0.5 of 300 gives 150 and a link
            // of (150 + 32 + 5.72) * 1.2 = 225.264.
            perLinkKbps((videoKbps * it).toInt(), settings.fps)
        }
        val independentSlots = layeredLinkSlots(
            aggregateKbps = maximumAggregateKbps,
            perLinkKbps = uniqueBytePerMinuteKbps,
            baseLinkKbps = baseLinkKbps
        )
        // Every active link is charged the full-quality rate, even when base-only slots were
        // counted above.
        val activeLinks = role.incomingLinks + plannedChildren
        val outgoingKbps = activeLinks * uniqueBytePerMinuteKbps
        // At least one slot is always reported, even when one full link exceeds the budget. The
        // second count is the slots beyond the first, floored at zero.
        return MeshBandwidthEstimate(
            videoKbps,
            applicationOverheadKbps,
            uniqueBytePerMinuteKbps,
            independentSlots.coerceAtLeast(1),
            (independentSlots - 1).coerceAtLeast(0),
            outgoingKbps,
            (outgoingKbps / maximumAggregateKbps) * 100.0,
            outgoingKbps <= maximumAggregateKbps,
            maximumAggregateKbps
        )
    }


    fun layeredLinkSlots(
        aggregateKbps: Double,
        perLinkKbps: Double,
        baseLinkKbps: Double?
    ): Int {
        // A missing base layer, or one that is not cheaper, falls back to uniform full-quality
        // links.
        if (baseLinkKbps == null || baseLinkKbps >= perLinkKbps) {
            return kotlin.math.floor(aggregateKbps / perLinkKbps).toInt()
        }
        // One full-quality link first, then as many base-only links as fit.
        if (aggregateKbps < perLinkKbps) return 0
        // With a 700 budget, a 405.264 full link and a 225.264 base link: floor(294.736 / 225.264)
        // + 1 = 2, where uniform links would give 1.
        return kotlin.math.floor(
            (aggregateKbps - perLinkKbps) / baseLinkKbps
        ).toInt() + 1
    }

    /**
     * Video bitrate that fits a link budget after the fixed packet and
     * application-header overhead.
     */
    fun videoKbpsForLink(
        linkKbps: Double,
        fps: Int
    ): Int = kotlin.math.floor(
        linkKbps / (1.0 + TRANSPORT_MARGIN) - 32.0 - appHeaderKbps(fps)
    ).toInt()

    /**
     * At 30 fps, 300 kbps gives (300 + 32 + 5.72) * 1.2 = 405.264.
     */
    fun perLinkKbps(videoKbps: Int, fps: Int): Double =
        (videoKbps + 32 + appHeaderKbps(fps)) *
            (1.0 + TRANSPORT_MARGIN)

    // 104 bits of application header per video frame and per audio record.
    private fun appHeaderKbps(fps: Int): Double =
        (fps + AUDIO_RECORDS_PER_SECOND) * 104.0 / 1_000.0

    /* Continuous live PCM: a larger record reduces fixed per-record
     * overhead, while a smaller one lowers latency. */

    /** Exact encoded bytes per live transport record (relay framing included). */
    fun audioLiveRecordBytes(kbps: Int, framesPerRecord: Int): Int {
        // Each frame is 20 ms, so a record spans 20 to 400 ms.
        require(kbps > 0 && framesPerRecord in 1..20)
        // Multiplying before the final division keeps integer precision. At 64 kbps with 10
        // frames: 8000 * 20 * 10 / 1000 = 1600 bytes.
        val pcmPayloadBytes = kbps * 1_000 / 8 * 20 *
            framesPerRecord / 1_000
        // One frame adds nothing, two add 12, and n >= 3 add 6n + 5. Ten frames add 65, so 64 kbps
        // gives 1600 + 198 + 65 = 1863 bytes.
        val multiFrameOverheadBytes = when (framesPerRecord) {
            1 -> 0
            2 -> 12
            else -> framesPerRecord * 6 + 5
        }
        return pcmPayloadBytes + AUDIO_LIVE_FRAMING_BYTES + multiFrameOverheadBytes
    }

    /** Uniform wire load for the selected live-frame/record policy. */
    fun audioLiveWireKbps(kbps: Int, framesPerRecord: Int): Double {
        val latencyMs = 20 * framesPerRecord
        // 1863 bytes every 200 ms is 1863 * 8 * 5 / 1000 = 74.52 kbps.
        return audioLiveRecordBytes(kbps, framesPerRecord) * 8.0 *
            (1_000.0 / latencyMs) / 1_000.0
    }

    /** Uniform per-child budget, including the same transport safety margin. */
    fun audioLivePerLinkKbps(kbps: Int, framesPerRecord: Int = 10): Double =
        audioLiveWireKbps(kbps, framesPerRecord) * (1.0 + TRANSPORT_MARGIN)

    /** A relay both receives and forwards the stream. */
    fun audioLiveRelayKbps(kbps: Int, framesPerRecord: Int = 10): Double =
        audioLivePerLinkKbps(kbps, framesPerRecord) * 2.0

    /** Direct children the source can serve, bounded by [cap]. */
    fun audioLiveSourceChildren(
        aggregateKbps: Double,
        kbps: Int,
        framesPerRecord: Int = 10,
        cap: Int = 4
    ): Int = kotlin.math.floor(
        aggregateKbps / audioLivePerLinkKbps(kbps, framesPerRecord)
    ).toInt().coerceIn(1, cap)
}
