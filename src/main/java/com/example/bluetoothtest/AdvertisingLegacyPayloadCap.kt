package com.example.bluetoothtest

/** Every legacy advertisement emitted here fits the connectable legacy budget. */
data object AdvertisingLegacyPayloadCap : DevicePolicyEffect {
    /**
     * 28 is the 31-byte legacy maximum minus the 3-byte flags field.
     */
    override fun describe(): String =
        "every MeshLive legacy advertisement fits the 28-byte connectable budget of Android 13 and below"
}
