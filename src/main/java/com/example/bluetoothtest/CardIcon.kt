package com.example.bluetoothtest

/** Kind glyph on the received-file card. */
enum class CardIcon { PICTURE, VIDEO, AUDIO, DOCUMENT, FILE }
