/*
 * Wraps a connected Wi-Fi socket as a carrier bound to a secure session and owns its teardown. A
 * platform loss goes to lossHandler, or is held in pendingLoss until a handler is set, so an early
 * loss still gets delivered. close releases the socket, the session, the link hold, any NDP ledger
 * entry and the ticket bytes.
 */
package com.example.bluetoothtest

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

class WifiSocketCarrier(
    override val kind: CarrierKind,
    private val socket: Socket,
    override val link: SecureBluetoothSession,
    private val releaseLink: (reason: String) -> Unit,
    private val ledger: WifiLedger,
    private val ndpOwner: String?,
    val ticket: ByteArray,
    val peerReady: Bwf.Ready,
    val bandVerified: Boolean,
    val channelMhz: Int?,
) : Carrier {
    override val label: String get() = kind.label
    override val liveness: CarrierLivenessPolicy = CarrierLivenessPolicy.WIFI

    @Volatile
    var lossHandler: ((AwareDownReason) -> Unit)? = null
        set(value) {
            field = value
            val early = pendingLoss
            if (early != null && value != null) {
                // Cleared before delivery, so the stored reason reaches only one handler.
                pendingLoss = null
                value(early)
            }
        }

    @Volatile
    private var pendingLoss: AwareDownReason? = null
    private val closed = AtomicBoolean(false)

    fun platformLoss(reason: AwareDownReason) {
        lossHandler?.invoke(reason) ?: run { pendingLoss = reason }
    }

    override fun close() {
        // compareAndSet makes every call after the first, including concurrent ones, a no-op.
        if (!closed.compareAndSet(false, true)) return
        AwareSockets.close(socket)
        // runCatching keeps a throwing step from skipping the releases after it.
        runCatching { link.close() }
        runCatching { releaseLink("carrier_closed") }
        ndpOwner?.let { ledger.releaseNdp(it) }
        ticket.fill(0)
        WifiLog.emit(WifiLog.upgrade("release", "scope" to "carrier", "reason" to "carrier_closed"))
    }
}
