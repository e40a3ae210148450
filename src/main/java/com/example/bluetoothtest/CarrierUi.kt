package com.example.bluetoothtest

/** A carrier as this host offers it right now: the [effective] carrier and whether Bluetooth is alive. */
data class CarrierUi(val effective: CarrierKind, val bluetoothAlive: Boolean)
