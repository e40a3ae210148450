/*
 * Resolves text by string resource name, caching each name's id after its first lookup and
 * formatting with any arguments given.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.res.Resources

/** Android implementation of the presentation string port. */
internal class AndroidThreadText(context: Context) : ThreadText {
    private val resources = context.resources
    private val packageName = context.packageName
    private val ids = HashMap<String, Int>()

    override fun get(key: String, vararg args: Any): String {
        val id = synchronized(ids) {
            // A missing name caches 0 too, so every later get of it fails at require without
            // another lookup.
            ids.getOrPut(key) { resources.getIdentifier(key, "string", packageName) }
        }
        require(id != 0) { "Missing string $key" }
        return if (args.isEmpty()) resources.getString(id) else resources.getString(id, *args)
    }
}
