package com.example.bluetoothtest

import java.io.IOException

/**
 * Call setup was tried on every given transport and every one failed.
 *
 * Carries every per-transport cause; the last one becomes the exception cause.
 */
class DualSetupFailedException(
    val causes: List<Pair<BluetoothTransportOption, Throwable>>,
) : IOException(
    "Call setup failed on " + causes.joinToString(" and ") { (transport, error) ->
        "${transport.shortLabel}: ${error.message ?: error.javaClass.simpleName}"
    },
    causes.lastOrNull()?.second,
)
