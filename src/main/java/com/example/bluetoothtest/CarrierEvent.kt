package com.example.bluetoothtest

/**
 * What a carrier change delivered to carrier listeners changed.
 */
enum class CarrierEvent { SEND_CHANGED, ACCEPT_CHANGED, ADDED, ENDED, PRIMARY_REPLACED }
