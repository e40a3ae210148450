package com.example.bluetoothtest

import java.security.SecureRandom

/**
 * Token-keyed, expiring grants for opening vault files in place. Every issue makes a fresh
 * token; a grant ends when its [ttlMs] passes or its scope is revoked. Open descriptors are
 * counted through [acquire] and [release] and bounded by [maxLeases].
 */
class OpenGrantTable(
    val ttlMs: Long = 10 * 60_000L,
    private val maxLeases: Int = 16,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    private val grants = LinkedHashMap<String, OpenGrant>()
    private var leases = 0

    /** Issues a new grant for [localId] under [scope]. */
    @Synchronized
    fun issue(localId: String, displayName: String, mime: String, size: Long, scope: String): OpenGrant {
        val token = ByteArray(16).also(random::nextBytes).sfHex()
        return OpenGrant(token, localId, displayName, mime, size, scope, clock() + ttlMs)
            .also { grants[token] = it }
    }

    /** The live grant for [token], or null when it is unknown, revoked or expired. */
    @Synchronized
    fun lookup(token: String): OpenGrant? = grants[token]?.takeIf { clock() < it.expiresAtMs }

    /** Whether [grant] is still in the table and unexpired. */
    @Synchronized
    fun isValid(grant: OpenGrant): Boolean = lookup(grant.token) == grant

    /** A lease on [token]'s grant for one open descriptor, or null when none may be opened. */
    @Synchronized
    fun acquire(token: String): DescriptorLease? {
        val grant = lookup(token) ?: return null
        if (leases >= maxLeases) return null
        leases++
        return DescriptorLease(grant, this)
    }

    /** Gives back one lease taken by [acquire]. */
    @Synchronized
    fun release() {
        if (leases > 0) leases--
    }

    /** Removes and returns the grants issued under [scope]. */
    @Synchronized
    fun revokeScope(scope: String): List<OpenGrant> = removeWhere { it.scope == scope }

    /** Removes and returns every grant. */
    @Synchronized
    fun revokeAll(): List<OpenGrant> = removeWhere { true }

    /** Removes and returns the grants that have expired. */
    @Synchronized
    fun prune(): List<OpenGrant> {
        val now = clock()
        return removeWhere { now >= it.expiresAtMs }
    }

    private fun removeWhere(test: (OpenGrant) -> Boolean): List<OpenGrant> {
        val removed = grants.values.filter(test)
        removed.forEach { grants.remove(it.token) }
        return removed
    }
}
