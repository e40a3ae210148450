package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.util.Base64
import javax.crypto.AEADBadTagException

/**
 * Order matters: an answered call is never reported as missed or declined, and only an incoming
 * call can be missed.
 */
fun recentCallResult(direction: CallDirection, answered: Boolean, declined: Boolean, message: String): CallResult = when {
    answered -> CallResult.ANSWERED
    direction == CallDirection.INCOMING && MissedCallNotification.isMissed(message) -> CallResult.MISSED
    // These are exact message matches. Any other wording falls through to FAILED.
    declined || message == "Call declined" || message == "Busy: they are calling someone else or are in another call. Try again in a moment." -> CallResult.DECLINED
    message == "No answer" || message == "Call cancelled" -> CallResult.NO_ANSWER
    else -> CallResult.FAILED
}

/** The persisted, sealed log of recent calls. */
object RecentCalls {
    const val MAX_ENTRIES = 50
    private const val OLD_KEY = "calls_v1" // superseded by [KEY]
    private const val KEY = "calls_v2"
    /** The sealed current-format key. [KEY] and [OLD_KEY] are only read to migrate them here. */
    private const val SEALED_KEY = "calls_sealed_v1"
    const val PREFERENCES = "recent_calls"

    /** The at-rest cipher that seals and opens the stored log; replaceable from inside the module. */
    @Volatile
    internal var cipher: () -> AtRestCipher = { IdentityVerification.atRestCipher() }

    /** Loads recent calls, projected for display. Any failure to read the store reads as empty. */
    @Synchronized
    fun load(context: Context): List<RecentCall> = project(loadStored(context), DebugTunables.completeRecentCalls)

    /** True when the sealed history is present but cannot be opened right now. */
    @Synchronized
    fun isUnreadable(context: Context): Boolean = runCatching { readStored(context) }
        .exceptionOrNull() is TemporarilyUnreadable

    @Synchronized
    fun clear(context: Context): Boolean = runCatching {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()
    }.getOrDefault(false)

    private fun loadStored(context: Context): List<RecentCall> = runCatching {
        readStored(context)
    }.getOrDefault(emptyList())

    private class TemporarilyUnreadable : IllegalStateException("Recent calls cannot be opened now")

    /** Reads the call log. A sealed blob that fails authentication or is malformed reads as empty;
     *  any other failure to open it throws [TemporarilyUnreadable]. Legacy plaintext is migrated. */
    private fun readStored(context: Context): List<RecentCall> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val sealed = preferences.getString(SEALED_KEY, null)
        if (sealed != null) {
            // A value that is not Base64 reads as empty rather than unreadable, so the next write
            // replaces it with a fresh log.
            val blob = runCatching { Base64.getDecoder().decode(sealed) }.getOrNull() ?: return emptyList()
            val plaintext = try {
                cipher().open(blob)
            } catch (_: AEADBadTagException) {
                return emptyList() // wrong key or tampered envelope
            } catch (_: IllegalArgumentException) {
                return emptyList() // malformed envelope
            } catch (_: Exception) {
                // Any other failure is treated as transient rather than as a bad envelope.
                throw TemporarilyUnreadable()
            }
            return decode(String(plaintext, Charsets.UTF_8))
        }
        // If no legacy key is present there is nothing to migrate, and nothing is written.
        if (!preferences.contains(KEY) && !preferences.contains(OLD_KEY)) return emptyList()
        // Seal before removing the legacy plaintext: the removal is part of the same commit.
        val legacy = decode(if (preferences.contains(KEY)) preferences.getString(KEY, null) else preferences.getString(OLD_KEY, null))
        // The result is ignored. If sealing fails, the plaintext keys survive and migration is
        // retried on the next read.
        store(context, legacy)
        return legacy
    }

    private fun store(context: Context, calls: List<RecentCall>): Boolean {
        // While WipeGuard.active is set, nothing is written.
        if (WipeGuard.active) return false
        return runCatching {
            WipeGuard.guardedWrite("recent calls") {
                val atRest = cipher()
                val plaintext = encode(calls).toByteArray(Charsets.UTF_8)
                val committed = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(SEALED_KEY, Base64.getEncoder().encodeToString(atRest.seal(plaintext)))
                    .remove(KEY).remove(OLD_KEY).commit()
                committed
            }
        }.onFailure {
            // Only the exception class is logged, never the calls. A failure to log still yields
            // false.
            runCatching { Log.w("BluetoothVideo", "recent_calls: not stored (${it.javaClass.simpleName})") }
        }.getOrDefault(false)
    }

    /** Read-modify-write that gives up when the stored log cannot be read or [change] returns null. */
    private fun update(context: Context, change: (List<RecentCall>) -> List<RecentCall>?): Boolean {
        if (WipeGuard.active) return false
        // Abort instead of treating the log as empty, so a sealed history that cannot be opened
        // right now is not overwritten by a one-row log.
        val loaded = try {
            readStored(context)
        } catch (failure: Exception) {
            runCatching { Log.w("BluetoothVideo", "recent_calls: not recorded (${failure.javaClass.simpleName})") }
            return false
        }
        val next = change(loaded) ?: return false
        return store(context, next)
    }

    /** Records a call at the front of the log. Returns whether it was stored. */
    @Synchronized
    fun record(context: Context, call: RecentCall): Boolean =
        update(context) { add(it, call) }

    /** Binds the row named [strangerName] to [fingerprintHex] and clears its name. */
    @Synchronized
    fun promoteStranger(context: Context, strangerName: String, fingerprintHex: String): Boolean =
        update(context) { promote(it, strangerName, fingerprintHex) }

    /** The promotion transform: null when the name is empty, the fingerprint is not 64 hex
     *  characters, or no row carries that name. */
    fun promote(existing: List<RecentCall>, strangerName: String, fingerprintHex: String): List<RecentCall>? {
        // Upper-case input is accepted, and the fingerprint is always stored lower-case.
        val hex = fingerprintHex.lowercase()
        if (strangerName.isEmpty() || !hex.matches(Regex("[0-9a-f]{64}"))) { return null }
        // Only the first row with that name is promoted.
        val index = existing.indexOfFirst { it.strangerName == strangerName }
        if (index < 0) { return null } // no row carries that name
        // The node prefix is the first 12 hex characters, which satisfies decode's rule that the
        // fingerprint starts with the node.
        val prefix = hex.take(12)
        // Clearing the name matters because encode prefers the stranger form over the fingerprint
        // form.
        val promoted = existing[index].copy(nodePrefixHex = prefix, fingerprintHex = hex, strangerName = "")
        return existing.mapIndexed { rowIndex, row -> if (rowIndex == index) promoted else row }
    }

    /** Records one declined incoming call from a blocked caller, with no identity attached. */
    @Synchronized
    fun recordBlocked(context: Context, atMs: Long): Boolean =
        update(context) {
            // Blocked rows get an empty node, which decode requires of them.
            add(it, RecentCall("", false, atMs, blocked = true,
                direction = CallDirection.INCOMING, result = CallResult.DECLINED))
        }

    /**
     * Newest first. With 50 stored, prepending gives 51 and the oldest is dropped.
     */
    fun add(existing: List<RecentCall>, call: RecentCall, complete: Boolean = true): List<RecentCall> =
        project((listOf(call) + existing).take(MAX_ENTRIES), complete)

    fun project(calls: List<RecentCall>, complete: Boolean): List<RecentCall> {
        if (complete) return calls
        val seen = HashSet<String>()
        return calls.asSequence()
            // Only answered and blocked calls, one row per caller, at most five.
            .filter { it.blocked || it.result == CallResult.ANSWERED }
            .filter {
                // All blocked calls share one key, so at most one blocked row is shown.
                val identity = when {
                    it.blocked -> "blocked"
                    !it.strangerName.isNullOrEmpty() -> "stranger:${it.strangerName}"
                    else -> "person:${it.nodePrefixHex}"
                }
                // A repeated identity makes add return false, so the row is dropped. The sequence
                // is lazy, which keeps the first five distinct callers, newest first.
                seen.add(identity)
            }.take(5).toList()
    }

    /** One call per line: "prefix,v|a,atMs[,fingerprint | ,,b | ,,s,name]|direction|result". */
    fun encode(calls: List<RecentCall>): String =
        calls.joinToString("\n") { call ->
            val fields = "${call.nodePrefixHex},${if (call.video) "v" else "a"},${call.atMs}" +
                when {
                    // Blocked wins over stranger and fingerprint. For example,
                    // ",a,1000,,b|INCOMING|DECLINED" splits into five comma fields.
                    call.blocked -> ",,b"
                    !call.strangerName.isNullOrEmpty() -> ",,s,${call.strangerName}"
                    !call.fingerprintHex.isNullOrEmpty() -> ",${call.fingerprintHex}"
                    else -> ""
                }
            "$fields|${call.direction.name}|${call.result.name}"
        }

    fun decode(text: String?): List<RecentCall> =
        (text ?: "").lines().mapNotNull { line ->
            // A line without '|' is the older format: direction unknown, assumed answered.
            val trimmed = line.trim()
            val identity = if ('|' in trimmed) trimmed.split('|').let {
                // Malformed lines or unknown enum names drop only that line, not the whole log.
                if (it.size != 3) return@mapNotNull null
                Triple(it[0], CallDirection.entries.firstOrNull { d -> d.name == it[1] } ?: return@mapNotNull null,
                    CallResult.entries.firstOrNull { result -> result.name == it[2] } ?: return@mapNotNull null)
            } else Triple(trimmed, CallDirection.UNKNOWN, CallResult.ANSWERED)
            val (past, direction, result) = identity
            val parts = past.split(',')
            // 3 to 6 comma fields: prefix, v|a, atMs, then an optional fingerprint and marker.
            if (parts.size !in 3..6) return@mapNotNull null
            // atMs must parse as a Long.
            val v = parts[2].toLongOrNull() ?: return@mapNotNull null
            if (parts[1] !in setOf("v", "a")) return@mapNotNull null
            val node = parts[0].lowercase()
            val hex = parts.getOrNull(3)?.lowercase().orEmpty()
            if (parts.getOrNull(4) == "s") {
                // A stranger row carries only the name; a node or fingerprint beside it is invalid.
                val name = parts.getOrNull(5).orEmpty()
                if (parts.size != 6 || node.isNotEmpty() || hex.isNotEmpty()
                    || !name.matches(STRANGER_NAME)
                ) return@mapNotNull null
                return@mapNotNull RecentCall("", parts[1] == "v", v, direction = direction, result = result,
                    strangerName = name)
            }
            // Six fields are valid only for the stranger marker.
            if (parts.size == 6) return@mapNotNull null
            // The blocked marker sits at a fixed position; a blocked row carries no node or fingerprint.
            val blocked = parts.getOrNull(4) == "b"
            // Five fields are valid only with the blocked marker.
            if (parts.size == 5 && !blocked) return@mapNotNull null
            if (hex.isNotEmpty() && !hex.matches(Regex("[0-9a-f]{64}"))) return@mapNotNull null
            if (blocked) {
                if (node.isNotEmpty() || hex.isNotEmpty()) return@mapNotNull null
                RecentCall("", parts[1] == "v", v, blocked = true,
                    direction = direction, result = result)
            } else {
                // After lower-casing, the node must be exactly 12 hex characters.
                if (!node.matches(Regex("[0-9a-f]{12}"))) return@mapNotNull null
                // The fingerprint must begin with the node prefix it is stored with.
                if (hex.isNotEmpty() && !hex.startsWith(node)) return@mapNotNull null
                RecentCall(node, parts[1] == "v", v, fingerprintHex = hex,
                    direction = direction, result = result)
            }
        }.take(MAX_ENTRIES)

    /** The accepted shape of a stranger's derived name. */
    private val STRANGER_NAME = Regex("[a-z]{3,7} [a-z]{3,7}( [0-9]{2})?(-[0-9a-f]{4})?")
}
