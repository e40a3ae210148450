package com.example.bluetoothtest

/**
 * Which, if any, live audio mode the service is running.
 */
internal enum class AudioLiveServiceMode {
    /**
     * from() matches by name, so renaming an entry makes stored values map to NONE.
     */
    NONE, BROADCAST, LISTEN;

    companion object {
        /** Maps a stored name back to a mode; unknown or null names give [NONE]. */
        fun from(value: String?): AudioLiveServiceMode =
            entries.firstOrNull { it.name == value } ?: NONE
    }
}
