/*
 * Decides for each request whether a BLE L2CAP connection should run over GATT instead, and
 * reports the decision as a CocTransportChoice. choose() uses a remembered forced reason if there
 * is one, otherwise it compares the ledger's registration count with the settings threshold.
 * onCocFailure() stores a forced reason through force(). onPeerAdvertisesGatt() returns a one-off
 * PEER_GATT switch without storing anything, and reset() drops the forced reason. A forced reason
 * counts only while the ledger's generation equals the one captured when it was set.
 */
package com.example.bluetoothtest

// Tracks a forced COC-to-GATT fallback per ledger generation. Synchronized because transports can
// report selection/failure on different threads.
class CocAutoGattSession(
    private val ledger: CocRegistrationLedger,
) {
    /**
     * Set only by force(). choose() ignores it once forcedGeneration no longer matches the
     * ledger's generation.
     */
    private var forced: CocFallbackReason? = null
    // The ledger generation the forced choice was made at. Once the ledger's generation moves on,
    // the forced choice stops shadowing choose().
    private var forcedGeneration: Int = -1

    @Synchronized
    fun choose(
        requested: BluetoothTransportOption,
        settings: CocAutoGattSettings,
    ): CocTransportChoice {
        // Read once, so the reported registrations value is the same count the threshold test
        // uses.
        val count = ledger.count
        // A disabled auto-GATT or a non-L2CAP request passes through unchanged with reason NONE,
        // but the count and settings are still reported.
        if (!settings.enabled || requested != BluetoothTransportOption.BLE_L2CAP) {
            return CocTransportChoice(
                requested = requested,
                effective = requested,
                reason = CocFallbackReason.NONE,
                registrations = count,
                threshold = settings.threshold,
                autoGattEnabled = settings.enabled,
                thresholdActive = settings.thresholdActive,
            )
        }
        val activeForced = forced?.takeIf {
            forcedGeneration == ledger.generation
        }
        // A live forced reason wins over the threshold. With threshold 12 and thresholdActive
        // true, a count of 12 gives THRESHOLD and a count of 11 gives no fallback.
        val reason =
            activeForced
                ?: if (settings.thresholdActive && count >= settings.threshold) {
                    CocFallbackReason.THRESHOLD
                } else {
                    null
                }
        return if (reason == null) {
            CocTransportChoice(
                requested, requested, CocFallbackReason.NONE, count,
                settings.threshold, true, settings.thresholdActive
            )
        } else {
            CocTransportChoice(
                requested, BluetoothTransportOption.BLE_GATT, reason, count,
                settings.threshold, true, settings.thresholdActive
            )
        }
    }

    @Synchronized
    fun onCocFailure(
        requested: BluetoothTransportOption,
        settings: CocAutoGattSettings,
        reason: CocFallbackReason,
    ): CocTransportChoice? {
        // Only failure reasons are accepted here. NONE, THRESHOLD or PEER_GATT throw
        // IllegalArgumentException.
        require(reason == CocFallbackReason.AVAILABILITY_FAILED || reason == CocFallbackReason.CONNECT_FAILED ||
            reason == CocFallbackReason.CREDIT_STALL
        )
        return force(requested, settings, reason)
    }

    @Synchronized
    fun onPeerAdvertisesGatt(
        requested: BluetoothTransportOption,
        settings: CocAutoGattSettings,
    ): CocTransportChoice? {
        if (!settings.enabled || requested != BluetoothTransportOption.BLE_L2CAP) return null
        // If the session already falls back, by threshold or by a forced reason, null is returned
        // so the earlier reason stands.
        val current = choose(requested, settings)
        if (current.effective != BluetoothTransportOption.BLE_L2CAP) return null
        // This PEER_GATT result is returned but not remembered, so the next choose() makes the
        // normal decision again.
        return current.copy(
            effective = BluetoothTransportOption.BLE_GATT,
            reason = CocFallbackReason.PEER_GATT,
        )
    }

    /**
     * Runs under the lock held by onCocFailure, and the choose() calls re-enter that lock.
     */
    private fun force(
        requested: BluetoothTransportOption,
        settings: CocAutoGattSettings,
        reason: CocFallbackReason,
    ): CocTransportChoice? {
        if (!settings.enabled || requested != BluetoothTransportOption.BLE_L2CAP) return null
        val current = choose(requested, settings)
        // An existing fallback keeps its reason rather than being overwritten, so null means
        // nothing changed.
        if (current.effective != BluetoothTransportOption.BLE_L2CAP) return null
        forced = reason
        forcedGeneration = ledger.generation
        // Recomputed so the returned choice carries the reason just stored, with effective
        // BLE_GATT.
        return choose(requested, settings)
    }

    @Synchronized
    fun forcedFor(
        requested: BluetoothTransportOption,
        settings: CocAutoGattSettings,
    ): CocTransportChoice? {
        if (!settings.enabled || requested != BluetoothTransportOption.BLE_L2CAP) return null
        // Non-null only while a forced reason from the current generation is held, and choose()
        // then reports that reason.
        return if (forced != null && forcedGeneration == ledger.generation) choose(requested, settings)
        else null
    }

    @Synchronized
    fun reset() {
        forced = null
        forcedGeneration = -1
    }

    companion object {
        /**
         * Example: a requested and effective BLE_L2CAP with auto-GATT enabled accepts a BLE_GATT
         * advertisement, and the same request with auto-GATT disabled rejects it.
         */
        fun acceptsAdvertised(
            requested: BluetoothTransportOption,
            effective: BluetoothTransportOption,
            advertised: BluetoothTransportOption,
            settings: CocAutoGattSettings,
        ): Boolean = when {
            // A peer advertising the transport this side uses is always accepted.
            advertised == effective -> true
            // Otherwise only an auto-GATT L2CAP request may accept a GATT advertisement.
            !settings.enabled || requested != BluetoothTransportOption.BLE_L2CAP -> false
            advertised == BluetoothTransportOption.BLE_GATT -> true
            else -> false
        }
    }
}
