package com.example.bluetoothtest

/** Decides whether a failed GATT control write ends the link. */
object GattControlFailure {
    /**
     * In endsLink, a non-I/O failure never ends the link.
     */
    const val QUIET_MS = 2000L

    // An I/O error ends the link only when the parent has not been heard recently.
    fun endsLink(ioError: Boolean, parentHeardRecently: Boolean): Boolean = ioError && !parentHeardRecently
}
