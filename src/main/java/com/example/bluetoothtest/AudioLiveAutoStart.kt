package com.example.bluetoothtest

/** A debug launch's request to start an audio broadcast by itself. */
object AudioLiveAutoStart {
    /** The preset (see [AudioLive]) and optional stream title to go live with. */
    data class Request(
        val preset: Int,
        val title: String?,
    )
}
