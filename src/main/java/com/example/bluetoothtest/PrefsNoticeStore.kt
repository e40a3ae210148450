/*
 * Reads and writes notice counters as longs in one SharedPreferences file.
 */
package com.example.bluetoothtest

import android.content.SharedPreferences

/** Real [NoticeKeyValue] over a [SharedPreferences] file. */
class PrefsNoticeStore(private val prefs: SharedPreferences) : NoticeKeyValue {
    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    override fun putLongs(values: Map<String, Long>) {
        // All values go into one editor, so a single asynchronous apply writes them together.
        prefs.edit().apply { for ((k, v) in values) putLong(k, v) }.apply()
    }
}
