package com.example.bluetoothtest

/** How an own message's state is shown: the state, its glyph and its word. */
data class StateView(
    val state: OwnMessageState,
    val glyph: DeliveryGlyph,
    val word: String,
)
