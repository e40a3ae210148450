package com.example.bluetoothtest

/**
 * The engine's edge to the Bluetooth records, call control and the OS carrier stack, declared as
 * a port so the engine can run against fake implementations.
 */
interface WifiHopPorts {
    fun sendRecord(record: Bwf): Boolean
    fun localReady(): Bwf.Ready
    /**
     * Unless overridden, no media rate is requested, other Bluetooth media is assumed, and the hop
     * kind is CALL.
     */
    fun requestedMediaKbps(): Int? = null
    fun otherBluetoothMedia(): Boolean = true
    fun bluetoothBudgetKbps(): Int?
    fun revealsDone(): Boolean
    fun callActive(): Boolean

    val tickets: CarrierTickets
    fun uwCopy(): ByteArray?
    fun isLinkInitiator(): Boolean
    /**
     * Returns an Int id, the same kind of id carrierDied, carrierSample and protocolViolation
     * take.
     */
    fun offerCarrier(carrier: WifiSocketCarrier): Int
    fun carrierLink(reader: SecureRecordReader, writer: SecureRecordWriter): SecureBluetoothSession
    fun carrierDied(id: Int, reason: String)
    fun fallbackCount(): Int

    fun hasWifiCarrier(): Boolean
    fun carrierSample(id: Int): CarrierSample?
    fun protocolViolation(carrierId: Int, reason: String)

    fun qualityFallback()
    fun carrierSwitchOff()

    val hopKind: WifiHopKind get() = WifiHopKind.CALL
    fun optedIn(): Boolean
    fun renewalRunning(): Boolean
}
