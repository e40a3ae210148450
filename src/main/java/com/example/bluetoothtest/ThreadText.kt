package com.example.bluetoothtest

/** Message-formatted UI strings looked up by key. */
fun interface ThreadText {
    /**
     * args fill the placeholders of the string stored under key.
     */
    fun get(key: String, vararg args: Any): String
}
