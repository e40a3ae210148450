/*
 * Stores rollback values as strings in one SharedPreferences file, with writes and removals
 * applied asynchronously.
 */
package com.example.bluetoothtest

import android.content.SharedPreferences

/** [RollbackStore] backed by a [SharedPreferences] file. */
class PreferencesRollbackStore(private val prefs: SharedPreferences) : RollbackStore {
    override fun read(key: String): String? = prefs.getString(key, null)
    override fun write(key: String, value: String): Unit = prefs.edit().putString(key, value).apply()
    override fun remove(key: String): Unit = prefs.edit().remove(key).apply()
    /**
     * Lists every key in the file, whatever its value type.
     */
    override fun keys(): Set<String> = prefs.all.keys.toSet()
}
