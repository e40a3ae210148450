package com.example.bluetoothtest

/**
 * Only wifiReady, bluetoothBudgetKbps and targetKbps have defaults; every owner must implement the
 * other five callbacks.
 */
internal interface HopOwner {
    /**
     * Wi-Fi readiness reported for this hop. The default uses 0xFFFF
     * for both limits.
     */
    fun wifiReady(): Bwf.Ready = Bwf.Ready(0xFFFF, 0, 0xFFFF)

    /**
     * Bluetooth budget in kbit/s, or `null` when there is none.
     */
    fun bluetoothBudgetKbps(): Int? = null

    /**
     * Target bitrate in kbit/s, or `null` when there is none.
     */
    fun targetKbps(): Int? = null

    /**
     * Asks the owner to reassert its current state.
     */
    fun reassertState()

    /**
     * The send carrier of this link changed to [kind].
     */
    fun sendCarrierChanged(kind: CarrierKind)

    /**
     * A keyframe is needed from the local side.
     */
    fun localKeyframeNeeded()

    /**
     * A keyframe is needed from the peer.
     */
    fun peerKeyframeNeeded()

    /**
     * The hop ended for [reason].
     */
    fun hopEnded(reason: String)
}
