package com.example.bluetoothtest

/** Which side of a private call this phone is: the one who dialled or the one who is rung. */
enum class PrivateCallRole {
    CALLER,
    CALLEE,
}
