package com.example.bluetoothtest

/**
 * One-M-first call setup: media setup starts on 1M instead of the configured
 * 2M PHY. Holds the dial decision, the setup PHY choice, the planned rate and
 * the benchmark line for the link PHY.
 */
object CallOneMFirst {

    /** Setup rate, kbit/s, on 1M GATT. */
    const val ONE_M_GATT_KBPS = 320

    /** Number of limit windows. */
    const val LIMIT_WINDOWS = 2

    /** No-movement window, in milliseconds. */
    const val SILENCE_MS = 2_000L

    /** Window after an upgrade in which a loss counts as early, in milliseconds. */
    const val EARLY_LOSS_AFTER_UPGRADE_MS = 5_000L

    /**
     * True for a direct, non-relayed, non-Wi-Fi-only dial over GATT (or CoC)
     * whose first PHY is 2M and where LE 2M is supported.
     */
    fun appliesToDial(
        enabled: Boolean,
        gatt: Boolean,
        dualListening: Boolean,
        direct: Boolean,
        wifiOnly: Boolean,
        relayedRoute: Boolean,
        firstPhy: BlePhyPreference,
        le2MSupported: Boolean,
        cocEnabled: Boolean = false,
        coc: Boolean = false,
    ): Boolean =
        ((enabled && gatt) || (cocEnabled && coc)) &&
            !dualListening &&
            direct &&
            !wifiOnly &&
            !relayedRoute &&
            firstPhy == BlePhyPreference.TWO_M &&
            le2MSupported

    /** The PHY used for setup: adaptive 1M while the decision applies, the configured one otherwise. */
    fun setupPhy(firstPhy: BlePhyPreference, oneMFirst: Boolean): BlePhyPreference =
        if (oneMFirst) BlePhyPreference.ONE_M_ADAPTIVE else firstPhy

    /** Planned per-link rate, kbit/s, for the given video bit rate and frame rate. */
    fun plannedKbps(videoBitRateBps: Int, fps: Int): Double =
        MeshBandwidthEstimator.perLinkKbps(videoBitRateBps / 1_000, fps)

    /** The node to remember, or null when it is empty or hop relays skip memory. */
    fun nodeToRemember(node: String?, hopRelaysSkipsMemory: Boolean): String? =
        node?.takeIf { it.isNotEmpty() && !hopRelaysSkipsMemory }

    /** Benchmark line with the requested and effective PHY of the call link. */
    fun linkPhyLine(
        requested: String,
        effective: String,
        reason: String,
        node: String,
        detail: String = "",
    ): String = listOf(
        "BENCHMARK",
        "link_phy",
        "requested=$requested",
        "effective=$effective",
        "reason=$reason",
        "source=experiment",
        "link=call",
        "node=$node",
        detail,
    ).filter { it.isNotEmpty() }.joinToString(" ")
}
