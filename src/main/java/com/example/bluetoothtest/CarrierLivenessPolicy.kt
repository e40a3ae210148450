package com.example.bluetoothtest

/**
 * How closely the peer watches this carrier for life. Bluetooth relies on the heartbeat
 * only and never declares death from silence or stalled writes (both thresholds are 0).
 * WiFi-Aware is watched: a carrier that neither hears the peer nor moves queued content
 * for [deadAfterSilenceNs] is declared dead.
 */
class CarrierLivenessPolicy(
    val heartbeatIntervalNs: Long,
    val deadAfterSilenceNs: Long,
    val deadAfterStalledWriteNs: Long,
    /** Frame keepalive spacing, or null when the transport needs no flush piggyback. */
    val flushIntervalNs: Long?,
) {
    companion object {
        val BLUETOOTH = CarrierLivenessPolicy(
            heartbeatIntervalNs = 1_000_000_000L,
            deadAfterSilenceNs = 0,
            deadAfterStalledWriteNs = 0,
            flushIntervalNs = null,
        )
        /**
         * Silence and stalled-write limits are 2.5 s, five 0.5 s heartbeat intervals; flush
         * spacing 0 rather than null enables the piggyback.
         */
        val WIFI = CarrierLivenessPolicy(
            heartbeatIntervalNs = 500_000_000L,
            deadAfterSilenceNs = 2_500_000_000L,
            deadAfterStalledWriteNs = 2_500_000_000L,
            flushIntervalNs = 0,
        )

        /**
         * Every kind not reported as Wi-Fi gets the Bluetooth policy, which never declares death.
         */
        fun of(kind: CarrierKind): CarrierLivenessPolicy = if (kind.isWifi) WIFI else BLUETOOTH
    }
}
