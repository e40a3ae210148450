package com.example.bluetoothtest

/**
 * Link-layer procedures serialized by the gate.
 *
 * [changeKind] maps the three negotiated procedures to their [LinkChangeKind];
 * [SERVICE_DISCOVERY] has none and is null.
 */
enum class LlProcedure(val label: String, val changeKind: LinkChangeKind?) {
    SERVICE_DISCOVERY("discovery", null),
    MTU("mtu", LinkChangeKind.MTU),
    PHY("phy", LinkChangeKind.PHY),
    /**
     * Connection-parameter updates report as the PRIORITY change kind, not one of their own.
     */
    CONNECTION_PARAMS("conn", LinkChangeKind.PRIORITY)
}
