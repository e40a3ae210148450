@file:JvmName("BlePhyPreferenceKt")

package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/**
 * Derives the target PHY after an auth attempt.
 *
 * Stays on 2M only when the link was connected on 2M ([connectPhy] == [BlePhyPreference.TWO_M])
 * and the peer is not known to be bad on 2M; every other case resolves to the
 * adaptive 1M PHY.
 */
internal fun phyAfterAuth(
    connectPhy: BlePhyPreference,
    peerBadOnTwoM: Boolean
): BlePhyPreference =
    when {
        // Only a 2M connect to a peer not flagged bad stays on 2M; a 2M connect to a bad peer
        // drops to adaptive 1M.
        connectPhy == BlePhyPreference.TWO_M && !peerBadOnTwoM -> BlePhyPreference.TWO_M
        else -> BlePhyPreference.ONE_M_ADAPTIVE
    }

/**
 * Resolves whether 2M was requested for the current video stream.
 *
 * - When [deferPhy] is true the re-request is still pending: return [deferredRequested].
 * - When [deferPhy] is false, fall back to [linkPhy]: 2M here means 2M was requested.
 */
internal fun streamRequestedTwoM(
    linkPhy: BlePhyPreference,
    deferPhy: Boolean,
    deferredRequested: Boolean
): Boolean =
    if (deferPhy) deferredRequested else linkPhy == BlePhyPreference.TWO_M

/**
 * Resolves the tx/rx/option mask triplet for a PHY re-request.
 *
 * Rules:
 * - With a [GattPhySplit] AND a 2M preference AND no [experimentalPhy]
 *   override: use the split's independent masks at [BluetoothDevice.PHY_OPTION_NO_PREFERRED].
 * - Otherwise: use the preference's own symmetric masks and option.
 */
internal fun phyRequestMasks(
    preference: BlePhyPreference,
    split: GattPhySplit?,
    experimentalPhy: ExperimentalBlePhy? = DebugTunables.experimentalBlePhy
): PhyRequestMasks =
    if (split != null && preference == BlePhyPreference.TWO_M && experimentalPhy == null) {
        // The split supplies separate tx and rx masks, so the option is fixed here rather than
        // taken from the preference.
        PhyRequestMasks(
            txMask = split.txMask,
            rxMask = split.rxMask,
            option = BluetoothDevice.PHY_OPTION_NO_PREFERRED
        )
    } else {
        // Symmetric request: tx and rx share one mask, which follows any experimental override
        // through the enum getters.
        PhyRequestMasks(
            txMask = preference.mask,
            rxMask = preference.mask,
            option = preference.option
        )
    }

/**
 * Decides which PHY split, if any, to arm for a device based on the discovery [arm].
 *
 * - Returns [arm] when ALL of the following hold:
 *   - [arm] is non-null
 *   - [link] is "gatt"
 *   - [staticSplit] is null
 *   - [experimentalPhy] is null
 *   - [alreadySplit] is false
 * - Returns null in every other case.
 */
internal fun adaptiveSplitFor(
    arm: GattPhySplit?,
    link: String,
    staticSplit: GattPhySplit?,
    experimentalPhy: ExperimentalBlePhy?,
    alreadySplit: Boolean
): GattPhySplit? =
    if (arm != null && link == "gatt" && staticSplit == null && experimentalPhy == null && !alreadySplit) {
        // Any static split, experimental override or split already applied suppresses the arm, so
        // an already split device is not armed again.
        arm
    } else {
        null
    }

/**
 * Returns the label for the adaptive PHY split: the [GattPhySplit.debugValue]
 * prefixed with "split-".
 */
internal fun adaptiveSplitLabel(split: GattPhySplit): String =
    "split-${split.debugValue}"

/**
 * Returns true when the link for a device is treated as sitting on 2M: the TX PHY
 * is 2M, or the [GattPhySplit.TX_1M_RX_2M] split is applied and the TX PHY is 1M.
 *
 * @param txPhy the TX PHY value reported by the BLE link (PHY_LE_1M=1, PHY_LE_2M=2).
 * @param splitApplied the [GattPhySplit] currently applied to this device, or null.
 */
internal fun adaptiveLinkOnTwoM(txPhy: Int, splitApplied: GattPhySplit?): Boolean =
    txPhy == BluetoothDevice.PHY_LE_2M || (splitApplied == GattPhySplit.TX_1M_RX_2M && txPhy == BluetoothDevice.PHY_LE_1M)

/**
 * Returns the capacity-key PHY suffix.
 *
 * Classic RFCOMM, or no [phy], returns the empty string; otherwise ".phy-" followed
 * by the PHY's debug value.
 *
 * @param transport the socket transport of the live link.
 * @param phy the experimental PHY override in effect, or null.
 */
internal fun phyCapacityKey(
    transport: BluetoothTransportOption,
    phy: ExperimentalBlePhy?
): String =
    if (phy != null && transport != BluetoothTransportOption.CLASSIC_RFCOMM) {
        ".phy-${phy.debugValue}"
    } else {
        ""
    }

/**
 * The bitrate-derived GATT [BleConnectionPriority]: DCK at 500 kbps and above,
 * HIGH below.
 */
internal fun gattVideoPriority(videoBitrateKbps: Int): BleConnectionPriority {
    // A negative bitrate throws IllegalArgumentException; 0 is accepted and yields HIGH.
    require(videoBitrateKbps >= 0)
    // The threshold is inclusive: 500 gives DCK, 499 gives HIGH.
    return if (videoBitrateKbps >= 500) {
        BleConnectionPriority.DCK
    } else {
        BleConnectionPriority.HIGH
    }
}

/** Release: always [gattVideoPriority]. Debug: honours [debugOverride] when set. */
internal fun forwarderGattPriority(
    videoBitrateKbps: Int,
    debugOverride: BleConnectionPriority?,
    isDebugBuild: Boolean
): BleConnectionPriority {
    // This is computed before the override check, so a negative bitrate throws even when a debug
    // override would win.
    val productionPriority = gattVideoPriority(videoBitrateKbps)
    return if (isDebugBuild && debugOverride != null) debugOverride else productionPriority
}

/**
 * The upstream priority for a forwarder's relay uplink: DCK when [enabled], the
 * child can relay and [sdkInt] is 34 or higher; otherwise [planned] unchanged.
 */
internal fun relayUpstreamPriority(
    planned: BleConnectionPriority,
    childCanRelay: Boolean,
    sdkInt: Int,
    enabled: Boolean
): BleConnectionPriority =
    if (enabled && childCanRelay && sdkInt >= 34) {
        // All three must hold; for example, sdkInt 33 keeps planned even when enabled and the
        // child can relay.
        BleConnectionPriority.DCK
    } else {
        planned
    }
