package com.example.bluetoothtest

/**
 * The long values notice bookkeeping reads and writes, kept behind an interface.
 */
interface NoticeKeyValue {
    fun getLong(key: String, defaultValue: Long): Long
    /**
     * Takes a map so several values are written in one call.
     */
    fun putLongs(values: Map<String, Long>)
}
