package com.example.bluetoothtest

/** The values the update check keeps between runs, kept behind an interface. */
interface UpdateKeyValue {
    fun getLong(key: String, default: Long): Long

    fun getString(key: String): String?

    /** Writes [longs] and [strings] together; a null string removes its key. */
    fun put(longs: Map<String, Long>, strings: Map<String, String?>)
}
