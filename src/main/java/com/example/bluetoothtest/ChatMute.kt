package com.example.bluetoothtest

import android.content.Context

/** A local, per-peer "mute chat" flag.
 *
 *  Persisted as a [SealedRecords] slot ([FILE] "chat-mute.bin"). The older plaintext SharedPreferences
 *  ("chat_mute" → "muted" string set) is imported on first load and then deleted. */
object ChatMute {
    const val FILE = "chat-mute.bin"
    private const val PREFS = "chat_mute"
    private const val KEY = "muted"

    private val store = SealedRecordsSlot(FILE, null, legacy = { app -> plainList(app) })

    // Older plaintext layout, read once for migration. Keys are lowercased; no timestamps existed,
    // so imported entries use the load time.
    private fun plainList(app: Context) = object : LegacyPlain {
        override val cache: Boolean = false

        override fun read(): Map<String, SealedRecords.Record> {
            val now = System.currentTimeMillis()
            return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY, emptySet()).orEmpty()
                .associate { it.lowercase() to SealedRecords.Record("", now) }
        }
        override fun clean() = PlainPreferences.deleteFile(app, PREFS)
    }

    /** Open the store. */
    fun open(context: Context) { store.get(context) }

    /** Whether the set is loaded. */
    fun isLoaded(context: Context) = store.get(context).isLoaded()

    /** Run [action] once the set is loaded. */
    fun whenLoaded(context: Context, action: () -> Unit) = store.get(context).whenLoaded(action)

    /**
     * The key is lowercased so it matches both migrated and newly stored entries. Any record
     * present means muted.
     */
    fun isMuted(context: Context, peerHex: String): Boolean =
        store.get(context).get(peerHex.lowercase()) != null

    fun setMuted(context: Context, peerHex: String, muted: Boolean) {
        val s = store.get(context)
        val key = peerHex.lowercase()
        // Unmuting removes the record, so an absent record is the only unmuted state.
        if (muted) s.put(key, "") else s.remove(listOf(key))
    }
}
