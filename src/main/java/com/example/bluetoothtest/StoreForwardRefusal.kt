package com.example.bluetoothtest

/**
 * Why a bundle was refused or how serving it ended, with its one-byte code in a REPLY record.
 * [SENT] is the successful answer; every other value tells the sender why it was not taken.
 */
enum class StoreForwardRefusal(val wireValue: Int) {
    // These numbers go on the wire, so changing one breaks agreement with peers.
    SENT(0),
    QUOTA(1),
    INVALID(2),
    RATE(3),
    HAVE(4),
    NOT_FOR_ME(5),
    UNKNOWN(6),
    EXPIRED(7),
    TOO_LARGE(8),
    PREKEY_GONE(9),
    ;

    companion object {
        /** The refusal for a wire code; an unknown code throws IllegalArgumentException. */
        fun fromWire(value: Int): StoreForwardRefusal =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unknown store-forward reason $value")
    }
}
