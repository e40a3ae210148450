package com.example.bluetoothtest

/**
 * Device policy effect: one GATT MTU exchange of [mtu] on the CoC ACL before any CoC traffic.
 */
data class CocMtuExchangeAfterConnect(val mtu: Int) : DevicePolicyEffect {
    /**
     * Description only; mtu is not range-checked here.
     */
    override fun describe() = "one GATT MTU exchange ($mtu) on the CoC ACL before CoC traffic"
}
