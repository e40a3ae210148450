package com.example.bluetoothtest

import android.content.Context
import java.io.IOException

/**
 * Keeps the online session token in the app's private preferences, so the next start signs in
 * without a new code. The token is kept under the server's base address, so a session issued by
 * one server is never restored for another.
 */
class OnlineSessionStore(context: Context, baseUrl: String) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val key = KEY_PREFIX + baseUrl.trimEnd('/')

    /** The stored token, or null when none is stored or the stored value is not a usable token. */
    fun restore(): String? = prefs.getString(key, null)?.takeIf(::validToken)

    /**
     * Stores [token] for later starts.
     * @throws IOException when the token is not usable or cannot be written; the caller then
     * revokes the session instead of keeping one it could not restore.
     */
    fun save(token: String) {
        if (!validToken(token)) throw IOException("Unusable session token")
        // commit, not apply: the caller must learn whether the write landed.
        if (!prefs.edit().putString(key, token).commit()) throw IOException("Session not stored")
    }

    /** Forgets the stored session of this server. */
    fun clear() {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private const val PREFS = "online_session"
        private const val KEY_PREFIX = "token:"

        // A bearer token as RFC 6750 spells it (b64token), bounded, so nothing else can reach the
        // Authorization header.
        private val TOKEN = Regex("[A-Za-z0-9._~+/-]{16,512}=*")

        /** Whether [token] may be sent as a bearer token. */
        fun validToken(token: String): Boolean = TOKEN.matches(token)
    }
}
