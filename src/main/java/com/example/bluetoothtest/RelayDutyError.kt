package com.example.bluetoothtest

/**
 * A Throwable that isn't an Exception, wrapped so it is routed as a failure of
 * the duty rather than passing for a normal outcome.
 */
internal class RelayDutyError(cause: Throwable) :
    IllegalStateException("${cause.javaClass.simpleName}: ${cause.message}", cause)
