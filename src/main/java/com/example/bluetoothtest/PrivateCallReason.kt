package com.example.bluetoothtest

/**
 * Why a private call was declined or hung up, with its one-byte [wire] id. A decline carries
 * REJECTED, BUSY or UNSUPPORTED, a hang-up NORMAL or ERROR, every other signal NONE.
 */
enum class PrivateCallReason(val wire: Int) {
    NONE(0),
    REJECTED(1),
    BUSY(2),
    UNSUPPORTED(3),
    NORMAL(4),
    ERROR(5),
    ;

    companion object {
        /** An unknown id returns null instead of throwing. */
        fun fromWire(wire: Int): PrivateCallReason? = entries.firstOrNull { it.wire == wire }
    }
}
