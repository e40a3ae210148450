package com.example.bluetoothtest

/** A button a received-file card offers. */
enum class CardAction {
    DOWNLOAD,
    CANCEL,
    OPEN,
    SAVE,
    SHOW_PICTURE,
}
