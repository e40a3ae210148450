package com.example.bluetoothtest

/** Why a focus request was refused. */
enum class FocusRefusal {
    /** A cellular call is active. */
    CELLULAR_CALL,

    /** The app is not in the foreground. */
    NOT_FOREGROUND
}
