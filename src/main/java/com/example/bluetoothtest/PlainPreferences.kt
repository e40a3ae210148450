package com.example.bluetoothtest

import android.content.Context

/** Removal of plaintext SharedPreferences left behind once their data moved to sealed storage. */
object PlainPreferences {
    /** Deletes the preferences file [name]; true when it is gone afterwards. */
    fun deleteFile(context: Context, name: String): Boolean {
        // Cleared first, so the values are gone even where the file itself cannot be deleted.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        return context.deleteSharedPreferences(name)
    }

    /** Removes the keys of [name] that [predicate] picks; true when that change was written. */
    fun removeKeys(context: Context, name: String, predicate: (String) -> Boolean): Boolean {
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val keys = prefs.all.keys.filter(predicate)
        if (keys.isEmpty()) return true
        return prefs.edit().apply { keys.forEach(::remove) }.commit()
    }
}
