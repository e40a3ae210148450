/*
 * Decides whether an identity fingerprint or node id is blocked by asking a swappable pair of
 * lookups, and keeps two bounded, recency-ordered sets of hidden stream keys and hidden addresses.
 * Until install or installForTest runs, both lookups answer false, so every check returns ALLOW.
 * install points the lookups at BlockedPeople for the application context and sets a block hook
 * that revokes rotating-discovery presence. installForTest uses a fixed set instead and also
 * clears both hidden sets. Callers invoke onBlocked to run the hook.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.Log

object PersonPolicy {
    enum class Verdict { ALLOW, BLOCKED }

    /**
     * Holds both lookups so one volatile write replaces them together.
     */
    private class Source(
        val fingerprint: (IdentityFingerprint) -> Boolean,
        val node: (NodeId) -> Boolean
    )

    /**
     * Cap shared by both hidden sets.
     */
    const val MAX_HIDDEN_STREAMS = 256
    @Volatile
    private var installed = false
    @Volatile
    private var source: Source = Source(
        fingerprint = { false },
        node = { false }
    )
    @Volatile
    private var blockedHook: (IdentityFingerprint) -> Unit = {}
    /**
     * Insertion order makes the first element the oldest; each set is guarded by synchronizing on
     * itself.
     */
    private val hiddenStreamTokens = LinkedHashSet<String>()
    private val hiddenAddresses = LinkedHashSet<String>()

    fun install(context: Context) {
        // The lookups capture the application context, not the context passed in.
        val app = context.applicationContext
        source = Source(
            fingerprint = { BlockedPeople.isBlocked(app, it) },
            node = { BlockedPeople.isBlockedNode(app, it) }
        )
        blockedHook = { revokePresence(it.nodeId) }
        installed = true
    }

    /**
     * Skips rewiring once any install has run; install itself can still be called again.
     */
    fun ensureInstalled(context: Context) {
        if (!installed) install(context)
    }

    internal fun installForTest(
        blocked: Set<IdentityFingerprint>,
        onBlocked: (IdentityFingerprint) -> Unit = {}
    ) {
        source = Source(
            fingerprint = { it in blocked },
            node = { node -> blocked.any { it.nodeId == node } }
        )
        blockedHook = onBlocked
        installed = true
        synchronized(hiddenStreamTokens) { hiddenStreamTokens.clear() }
        synchronized(hiddenAddresses) { hiddenAddresses.clear() }
    }

    internal fun resetForTest() = installForTest(emptySet())

    fun check(fingerprint: IdentityFingerprint?): Verdict =
        if (fingerprint != null && runCatching { source.fingerprint(fingerprint) }.getOrDefault(false)) {
            Verdict.BLOCKED
        } else {
            Verdict.ALLOW
        }

    fun checkNode(nodeId: NodeId?): Verdict =
        if (nodeId != null && runCatching { source.node(nodeId) }.getOrDefault(false)) {
            Verdict.BLOCKED
        } else {
            Verdict.ALLOW
        }

    fun blocked(fingerprint: IdentityFingerprint?): Boolean = check(fingerprint) == Verdict.BLOCKED

    fun blockedNode(nodeId: NodeId?): Boolean = checkNode(nodeId) == Verdict.BLOCKED

    fun onBlocked(fingerprint: IdentityFingerprint) {
        // Hook failures are swallowed, and the log call is guarded too, so onBlocked never throws.
        runCatching { blockedHook(fingerprint) }
            .onFailure { failure ->
                runCatching {
                    Log.w(
                        "BluetoothVideo",
                        "person_policy: block side effect failed " +
                            "(${failure.javaClass.simpleName})"
                    )
                }
            }
    }

    fun hideStream(offer: DiscoveryAnnouncement) {
        val token = streamKey(offer)
        synchronized(hiddenStreamTokens) {
            // Remove then add moves an existing token to the newest end; when a 257th distinct
            // token arrives, the loop evicts the oldest one.
            hiddenStreamTokens.remove(token)
            hiddenStreamTokens.add(token)
            while (hiddenStreamTokens.size > MAX_HIDDEN_STREAMS) {
                hiddenStreamTokens.remove(hiddenStreamTokens.first())
            }
        }
    }

    fun streamHidden(offer: DiscoveryAnnouncement): Boolean {
        val token = streamKey(offer)
        return synchronized(hiddenStreamTokens) { token in hiddenStreamTokens }
    }

    fun hideAddress(address: String) {
        synchronized(hiddenAddresses) {
            // Same recency rule as hideStream, with the same 256 cap.
            hiddenAddresses.remove(address)
            hiddenAddresses.add(address)
            while (hiddenAddresses.size > MAX_HIDDEN_STREAMS) {
                hiddenAddresses.remove(hiddenAddresses.first())
            }
        }
    }

    fun addressHidden(address: String): Boolean =
        synchronized(hiddenAddresses) { address in hiddenAddresses }

    internal fun clearForWipe() {
        synchronized(hiddenStreamTokens) { hiddenStreamTokens.clear() }
        synchronized(hiddenAddresses) { hiddenAddresses.clear() }
    }

    private fun revokePresence(nodeId: NodeId) {
        // Returns quietly when the feature is off or no vault exists; a rebuild is requested only
        // when revokeForBlocked reports true.
        if (!RotatingDiscoveryFeature.enabled) return
        val vault = RotatingDiscovery.presenceVault() ?: return
        if (vault.revokeForBlocked(nodeId)) {
            RotatingDiscovery.requestRecognitionRebuild()
            Log.i(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") + "rotid_presence: event=revoked | reason=blocked"
            )
        }
    }

    private fun streamKey(offer: DiscoveryAnnouncement): String =
        "${offer.logicalStreamToken()}:${offer.nodeIdPrefix.joinToString("") { "%02x".format(it) }}"
}
