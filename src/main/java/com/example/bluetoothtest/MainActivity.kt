package com.example.bluetoothtest

import java.util.Locale

const val PRIVATE_CALL_PEER_STALE_MS = 12_000L

/**
 * Two lowercase hex digits per byte; a negative byte prints unsigned, so -1 gives ff.
 */
fun ByteArray.toHexKey(): String = joinToString("") { "%02x".format(it) }

fun classicTargetMatches(
    deviceName: String?,
    deviceAddress: String,
    requestedTarget: String,
): Boolean = deviceName?.trim().equals(requestedTarget.trim(), ignoreCase = true) ||
    deviceAddress.equals(requestedTarget, ignoreCase = true)

/** Maps a requested transport name to an explicit transport, or null. */
fun debugTransportOverride(requested: String?): BluetoothTransportOption? = when (requested) {
    "ble" -> BluetoothTransportOption.BLE_L2CAP
    "gatt" -> BluetoothTransportOption.BLE_GATT
    "classic" -> BluetoothTransportOption.CLASSIC_RFCOMM
    else -> null
}

fun shouldRevealPrivateCallRemotePreview(
    isCallScreen: Boolean,
    remoteVideoStarted: Boolean,
): Boolean = isCallScreen && remoteVideoStarted

fun continuityFirstSurfaceSuffix(snapshot: RenderedFrameContinuitySnapshot): String {
    val startupMs = snapshot.startupMs ?: return ""
    val firstFrameAgoMs = snapshot.firstFrameAgoMs ?: return ""
    if (snapshot.renderedFrames <= 0L) return ""
    // Locale.US keeps the decimal point a dot on every device locale.
    return " | first surface %.1f ms after start, %.1f ms ago".format(
        Locale.US,
        startupMs,
        firstFrameAgoMs,
    )
}

/**
 * Inclusive: a peer last seen exactly 12 000 ms ago is still fresh.
 */
fun privateCallPeerIsFresh(lastSeenMs: Long, nowMs: Long): Boolean =
    nowMs - lastSeenMs <= PRIVATE_CALL_PEER_STALE_MS

fun privateCallPeerWasRefreshed(
    observedAtMs: Long,
    selectedAtMs: Long,
): Boolean = observedAtMs >= selectedAtMs

fun isColdStartShutdown(
    debug: Boolean,
    restoring: Boolean,
    control: String?,
): Boolean = debug && !restoring && control == "shutdown"

fun streamRouteSuppressionDeadline(existingDeadlineMs: Long?, requestedDeadlineMs: Long): Long =
    maxOf(existingDeadlineMs ?: 0L, requestedDeadlineMs)

private val UNEXPECTED_LOSS_RETRY_DELAYS_MS = longArrayOf(0L, 1_000L, 2_000L, 4_000L, 8_000L)

/**
 * Failure 1 retries at once, then 1, 2, 4, 8 s; counts of 0 or less give 0 ms, and 6 or more stay
 * at 8 s.
 */
fun unexpectedLossRetryDelayMs(consecutiveFailures: Int): Long =
    UNEXPECTED_LOSS_RETRY_DELAYS_MS[
        (consecutiveFailures - 1).coerceIn(0, UNEXPECTED_LOSS_RETRY_DELAYS_MS.lastIndex)
    ]

/**
 * Keeps an existing parent. Otherwise the failed parent is copied only if it was active, so the
 * caller's array is not shared.
 */
fun recoveryParentAfterRouteFailure(
    existing: ByteArray?,
    wasActive: Boolean,
    failedParent: ByteArray,
): ByteArray? = existing ?: failedParent.copyOf().takeIf { wasActive }

private const val STREAM_CAPACITY_GENERATION_WINDOW = 64

/** Generations wrap at 7 bits; a forward step of 1..63 counts as an advance. */
fun streamCapacityGenerationAdvanced(previous: Int, current: Int): Boolean {
    // Difference mod 128: previous 126, current 2 gives 4, an advance; 0 or 64..127 is not.
    val delta = (current - previous) and 0x7f
    return delta in 1 until STREAM_CAPACITY_GENERATION_WINDOW
}

fun streamCapacityWithdrawalNotice(routeCost: Int?): String = when {
    routeCost == null ->
        "The parent stopped forwarding. Finding another route..."
    // Any non-zero cost, negative included, gets the relay message.
    routeCost != 0 ->
        "The relay connection became unstable. Finding another route..."
    else ->
        "No free connection slot on this source. Finding another route..."
}
