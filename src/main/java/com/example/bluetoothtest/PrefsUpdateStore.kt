package com.example.bluetoothtest

import android.content.SharedPreferences

/**
 * Real [UpdateKeyValue] over a [SharedPreferences] file. Writes are committed asynchronously
 * ([apply]); a null string value removes its key.
 */
class PrefsUpdateStore(private val prefs: SharedPreferences) : UpdateKeyValue {
    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    override fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Longs and strings share one editor and one asynchronous write.
     */
    override fun put(longs: Map<String, Long>, strings: Map<String, String?>) {
        prefs.edit().apply {
            for ((k, v) in longs) putLong(k, v)
            // A null removes the key whatever type of value it holds.
            for ((k, v) in strings) if (v == null) remove(k) else putString(k, v)
        }.apply()
    }
}
