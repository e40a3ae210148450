package com.example.bluetoothtest

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.io.OutputStream

@Throws(IOException::class)
fun BluetoothSocket.mediaOutputStream(forwarding: Boolean = false): OutputStream {
    // Only L2CAP sockets get measurement and chunking; any other socket type gets its raw stream.
    if (connectionType != BluetoothSocket.TYPE_L2CAP) return outputStream

    // The prime gate is only consulted when async priming is switched on;
    // otherwise the measured stream is used directly.
    val gate = CocPrimeGates.takeIf { CocSwitches.primeAsync }?.pending(this)
    // With a gate, the measured stream is built by the gate when it is needed.
    val base: OutputStream = if (gate != null) {
        PrimeGatedOutputStream(gate, outputStream) { measuredOutputStream() }
    } else {
        measuredOutputStream()
    }
    // A failed size read yields 0, which cocWriteChunkBytes treats as an unknown limit.
    val maxTransmitBytes = runCatching { maxTransmitPacketSize }.getOrDefault(0)
    val maxReceiveBytes = runCatching { maxReceivePacketSize }.getOrDefault(0)
    val coalescing = CocSduCoalescing.effective()
    val forwardingCoalescing = forwarding && ForwardingCocCoalescing.effective()
    val chunkBytes = cocWriteChunkBytes(
        maxTransmitBytes, maxReceiveBytes, DebugTunables.cocSinglePduSdus,
        coalesceSdus = coalescing || forwardingCoalescing,
    )
    // Effective reflects only the device policy; the forwarding result goes into the appended
    // suffix.
    Log.i(
        "BluetoothVideo",
        CocSduCoalescing.line(
            requested = DebugTunables.cocCoalesceSdus,
            effective = coalescing,
            singlePdu = DebugTunables.cocSinglePduSdus,
            chunk = chunkBytes,
            maxTransmit = maxTransmitBytes,
            maxReceive = maxReceiveBytes,
        ) + if (forwarding) ForwardingCocCoalescing.suffix(
            DebugTunables.relayCocCoalesce, forwardingCoalescing) else "",
    )
    // A null chunk size means no limit is known and no sizing was requested, so writes go through
    // unchunked.
    return chunkBytes?.let { CocSduOutputStream(base, it, maxTransmitBytes, maxReceiveBytes) } ?: base
}

/**
 * Wraps the socket output in an adaptive PHY stream when a link is
 * registered for the remote address; otherwise returns the plain stream.
 */
private fun BluetoothSocket.measuredOutputStream(): OutputStream {
    val adapter = AdaptivePhyRegistry.forAddress(runCatching { remoteDevice?.address }.getOrNull())
    return if (adapter != null) AdaptivePhyOutputStream(outputStream, adapter) else outputStream
}

fun cocWriteChunkBytes(
    maxTransmitBytes: Int,
    maxReceiveBytes: Int,
    singlePduSdus: Boolean = false,
    coalesceSdus: Boolean = false,
): Int? {
    // Non-positive limits count as unknown; tx 251 with rx 0 gives 251, and both 0 give null.
    val socketLimit = listOf(maxTransmitBytes, maxReceiveBytes).filter { it > 0 }.minOrNull()
    return when {
        // Coalescing takes precedence over single-PDU; limits 4096 and 65535 give 4096, no limits
        // give 8000.
        coalesceSdus ->
            minOf(socketLimit ?: COC_COALESCED_SDU_BYTES, COC_COALESCED_SDU_BYTES)
        // A socket limit of 512 gives 245; a limit of 200 gives 200.
        singlePduSdus -> minOf(socketLimit ?: COC_SINGLE_PDU_SDU_BYTES, COC_SINGLE_PDU_SDU_BYTES)
        else -> socketLimit
    }
}

const val COC_SINGLE_PDU_SDU_BYTES = 245
const val COC_COALESCED_SDU_BYTES = 8_000
