package com.example.bluetoothtest

/** Which Wi-Fi carrier a connection rides, with its value on the wire. */
enum class WifiBearer(
    val wire: Int,
) {
    AWARE(1),
    DIRECT(2),
    ;

    companion object {
        /**
         * Unknown wire values give null rather than throwing.
         */
        fun fromWire(value: Int): WifiBearer? = entries.find { it.wire == value }
    }
}
