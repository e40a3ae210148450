package com.example.bluetoothtest

/**
 * Policy effect: the workload ladder's status is raised from the ADPF
 * headroom forecast, but never to CRITICAL; CRITICAL itself stays the
 * threshold that blocks the stream and forces voice.
 */
data object ThermalHeadroomForecastWorkload : DevicePolicyEffect {
    /**
     * The forecast must not reach CRITICAL. At CRITICAL, ThermalGuardPolicy blocks the stream and
     * forces voice, so a forecast would then end calls instead of just lowering fps and bitrate.
     */
    override fun describe(): String = "raise the workload ladder's status from " +
        "the ADPF headroom forecast (never CRITICAL)"
}
