/*
 * Names one device-policy effect whose describe() returns a fixed summary string.
 */
package com.example.bluetoothtest

data object CallRouteResultCheck : DevicePolicyEffect {
    override fun describe(): String = "check setCommunicationDevice's result and try the next candidate; ignore watches; re-assert a changed device (3 per 10 s)"
}
