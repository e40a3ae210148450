package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.Locale

/**
 * A role's historically secure RFCOMM channel is only used while pairing is in play;
 * in bond-free mode every role connects without a secure channel.
 */
internal fun classicRoleUsesSecureRfcomm(role: ClassicRole, bondFree: Boolean): Boolean =
    role.historicallySecure && !bondFree

/**
 * Whether [device] reports a random address type. The address type is only trusted
 * where the platform reports it, and the check is skipped entirely while the debug
 * page-random-address tunable is set. A failing query counts as not random.
 */
internal fun classicScanAddressIsRandom(
    device: BluetoothDevice,
    fingerprint: DeviceTraits = DeviceTraits.current()
): Boolean =
    !DebugTunables.classicPageRandomAddress &&
        classicScanAddressTypeReported(fingerprint) &&
        runCatching { device.addressType == BluetoothDevice.ADDRESS_TYPE_RANDOM }
            .getOrDefault(false)

/**
 * The address type counts as reported only from SDK 35 on, so on older devices a scanned address
 * never counts as random.
 */
internal fun classicScanAddressTypeReported(fingerprint: DeviceTraits): Boolean =
    fingerprint.sdkInt >= 35

/**
 * Parses `role=address` overrides separated by `,` or `;`. Roles are trimmed and
 * lower-cased; malformed entries and addresses that don't normalize are dropped.
 */
internal fun parseClassicAddressOverrides(value: String?): Map<String, String> =
    (value ?: "")
        .split(',', ';')
        .mapNotNull { token ->
            val parts = token.split('=')
            // Drops an entry with no `=` or with several, e.g. "a=b=c". A null or empty value
            // yields an empty map.
            if (parts.size != 2) return@mapNotNull null
            val role = parts[0].trim().lowercase(Locale.US)
            val address = ClassicAddressBookState.normalizeAddress(parts[1]) ?: return@mapNotNull null
            // On a repeated role, toMap keeps the last entry that normalizes, e.g. "x=A;x=B" keeps
            // B.
            role to address
        }
        .toMap()

/**
 * Records the remote address of a Classic peer in [ClassicAddressBook]. This is a
 * no-op unless bond-free Classic is active and the peer is not pseudonymous.
 */
internal fun learnClassicPeerAddress(
    socket: BluetoothSocket?,
    peer: NodeId,
    direction: String,
    peerPseudonymous: Boolean = false
) {
    // A null socket is a silent no-op, not an error.
    if (socket == null || !ClassicFeatures.current.bondFree || peerPseudonymous) return
    // Only an RFCOMM link carries a Classic device identity; don't even query the
    // remote device for another link type.
    if (socket.connectionType != BluetoothSocket.TYPE_RFCOMM) return
    // A failing address query is passed on as null, not thrown.
    ClassicAddressBook.learn(
        peer,
        runCatching { socket.remoteDevice.address }.getOrNull(),
        direction,
        peerPseudonymous
    )
}
