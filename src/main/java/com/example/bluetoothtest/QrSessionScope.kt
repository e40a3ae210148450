package com.example.bluetoothtest

/**
 * One verification session's policy object: which link records, content
 * types and discovery kinds are allowed, counting every refusal as a
 * violation.
 */
class QrSessionScope(private val startMs: Long) {
    companion object {
        /** Link records allowed during the session. */
        val LINK_RECORDS =
            setOf(
                SecureRecordType.END_TO_END_HANDSHAKE,
                SecureRecordType.END_TO_END_CONTENT,
                SecureRecordType.LINK_HEARTBEAT,
                SecureRecordType.DISCOVERY_OPENING,
            )

        /** Discovery kinds allowed during the session, each once. */
        val LEASE_KINDS = setOf(2, 3)

        const val CLOSE_GRACE_MS = 2_000L

        const val CONFIRM_WAIT_MS = 20_000L

        /** The hard session window. */
        const val MAX_SESSION_MS = 60_000L
    }

    var violations = 0
        private set
    private val discoveryKindsSeen = HashSet<Int>()

    /** End-to-end content inside the session: labels only. */
    fun allowsContent(type: EndToEndContentType) = type == EndToEndContentType.LABELS

    fun allowsLinkRecord(type: SecureRecordType) = type in LINK_RECORDS

    /** Refusal hook for link records. */
    fun refuseLinkRecord(type: SecureRecordType): Boolean = (!allowsLinkRecord(type)).also { if (it) violations++ }

    fun refuseContent(type: EndToEndContentType): Boolean = (!allowsContent(type)).also { if (it) violations++ }

    /**
     * Discovery records: only after negotiation, lease kinds only, each kind
     * once. Anything else is a violation.
     */
    @Synchronized
    fun refuseDiscovery(
        payload: ByteArray,
        negotiated: Boolean,
    ): Boolean {
        val kind =
            if (payload.size > DiscoveryExchange.MAGIC.size &&
                payload.copyOfRange(0, DiscoveryExchange.MAGIC.size).contentEquals(DiscoveryExchange.MAGIC)
            ) {
                payload[DiscoveryExchange.MAGIC.size].toInt() and 0xff
            } else {
                -1
            }
        val refused = !negotiated || kind !in LEASE_KINDS || !discoveryKindsSeen.add(kind)
        if (refused) violations++
        return refused
    }

    fun expired(nowMs: Long) = nowMs - startMs >= MAX_SESSION_MS
}
