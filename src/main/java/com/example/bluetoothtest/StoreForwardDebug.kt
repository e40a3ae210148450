/*
 * Builds benchmark log lines from a StoreForwardNode's bundle store, contacts and message archive,
 * and wipes messages for benchmark resets. statusLine and inboxLines only read the node.
 * clearMessages removes bundles through the store and archived messages through the archive, as
 * two separate passes.
 */
package com.example.bluetoothtest

/**
 * Store/forward benchmark status and reset helpers.
 */
object StoreForwardDebug {

    /**
     * One benchmark status line summarizing the node's contacts, bundles and archive.
     */
    fun statusLine(node: StoreForwardNode, appState: String = ""): String {
        // Every count below filters these same two lists, so one status line describes a single
        // read of the store and contacts; for example, an OWN bundle in QUEUED adds one to
        // ownQueued and to no other own counter.
        val bundles = node.store.all()
        val contacts = node.contacts.all()
        val accepted = contacts.count { it.state == ContactState.ACCEPTED }
        val pending = contacts.count { it.state == ContactState.PENDING }
        val ownQueued = bundles.count { it.role == BundleRole.OWN && it.state == BundleState.QUEUED }
        val ownHanded = bundles.count { it.role == BundleRole.OWN && it.state == BundleState.HANDED }
        val ownDelivered = bundles.count { it.role == BundleRole.OWN && it.state == BundleState.DELIVERED }
        val ownFailed = bundles.count { it.role == BundleRole.OWN && it.state == BundleState.FAILED }
        val inboxBundles = bundles.count { it.role == BundleRole.INBOX }
        val foreign = bundles.count { it.role == BundleRole.FOREIGN }
        val archiveIn = node.archive.count(MessageDirection.IN)
        val archiveOut = node.archive.count(MessageDirection.OUT)
        val archiveInBytes = node.archive.bytes(MessageDirection.IN)
        // A blank appState, such as "" or "  ", prints as appState=unknown.
        return "BENCHMARK store_forward status contacts=${contacts.size} accepted=$accepted pending=$pending " +
            "ownQueued=$ownQueued ownHanded=$ownHanded ownDelivered=$ownDelivered ownFailed=$ownFailed " +
            "inboxBundles=$inboxBundles foreign=$foreign " +
            "archiveIn=$archiveIn archiveOut=$archiveOut archiveInBytes=$archiveInBytes " +
            "appState=${appState.ifBlank { "unknown" }}"
    }

    /** Benchmark lines for the first page of the inbox archive. */
    fun inboxLines(node: StoreForwardNode, limit: Int = 20): List<String> {
        // Only page 0 is read, so at most limit IN messages appear; ids are cut to 16 characters
        // and peers to 12.
        return node.archive.page(0, limit, MessageDirection.IN).map { summary ->
            "BENCHMARK store_forward inbox id=${summary.bundleIdHex.take(16)} " +
                "kind=${summary.kind.label} bytes=${summary.bodyBytes} " +
                "from=${summary.peerNode.take(12)} receivedMs=${summary.receivedMs}"
        }
    }

    /**
     * Removes own and inbox bundles plus every archived message, and returns
     * how many entries were removed.
     */
    fun clearMessages(node: StoreForwardNode): Int {
        var removed = 0
        // FOREIGN bundles are kept; removed grows once per remove call, with no check of its
        // result.
        node.store.all()
            .filter { it.role == BundleRole.OWN || it.role == BundleRole.INBOX }
            .forEach { node.store.remove(it.idHex, tombstoneUntilHour = null); removed++ }
        (node.archive.page(0, Int.MAX_VALUE, MessageDirection.IN) +
            node.archive.page(0, Int.MAX_VALUE, MessageDirection.OUT)).forEach {
            node.archive.delete(it.bundleIdHex)
            removed++
        }
        return removed
    }
}
