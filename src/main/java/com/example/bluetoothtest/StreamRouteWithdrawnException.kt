package com.example.bluetoothtest

import java.io.IOException

/**
 * Thrown when the immediate parent withdraws a stream route.
 */
class StreamRouteWithdrawnException(
    val reason: StreamRouteWithdrawal,
) : IOException("Immediate parent withdrew this stream route: ${reason.name}")
