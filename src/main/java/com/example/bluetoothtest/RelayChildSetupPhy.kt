package com.example.bluetoothtest

/**
 * What seeds the request for the next attempt's PHY. A third value keeps
 * "nothing to say" distinct from a decision either way.
 */
enum class RelayChildSetupPhy {
    /** No affordability pin: the next attempt keeps its ordinary PHY seed. */
    UNCHANGED,
    /**
     * Return the slot to the 1M rung
     * ([android.bluetooth.BluetoothDevice.PHY_LE_1M]).
     */
    PIN_1M,
    /** Hold the slot's establishment on 2M. */
    KEEP_2M_ESTABLISHMENT,
}
