package com.example.bluetoothtest

/**
 * The BMH3 selection for one attempt: the choice decision, the alias minted
 * once for the attempt, an optional QR-scan override, the pin sink and the
 * optional lease source. Each transport reads its own [initiator] from it.
 */
class Bmh3AttemptPlan internal constructor(
    val selected: DiscoveryAnnouncement?,
    val decision: Bmh3Choice.Decision,
    val pseudonymMode: Boolean,
    /** Minted once per attempt in pseudonym mode; otherwise null. */
    val callerAlias: SigningIdentity?,
    private val qrScan: Bvmid2Payload? = null,
    /** Pin sink; null when pinning is not allowed. */
    private val pin: ((ByteArray) -> Unit)? = null,
    private val leaseSource: Bmh3LeaseSource? = null,
    private val log: (String) -> Unit = {},
    /** The attempt's relay route. */
    val relayRoute: RelayRoute = RelayRoute.NONE,
    // Applied only to LINK-layer initiators without a QR scan.
    private val wifiMarker: Boolean = false
) {
    // A QR scan counts as BMH3 even if the decision says otherwise.
    val bmh3: Boolean get() = qrScan != null || decision.bmh3

    // Records the peer's node id; an exception from the pin sink is swallowed and never reaches
    // the caller.
    private val pinResult: ((Bmh3Peer) -> Unit)? = pin?.let { record ->
        { peer -> runCatching { record(peer.nodeId.toByteArray()) }; Unit }
    }

    /** One transport build's initiator options for [layer]; null = plain. */
    fun initiator(layer: Bmh3Policy.Layer): Bmh3InitiatorOptions? =
        initiatorWithoutMarker(layer)?.withWifiMarker(
            wifiMarker && layer == Bmh3Policy.Layer.LINK && qrScan == null
        )

    private fun initiatorWithoutMarker(layer: Bmh3Policy.Layer): Bmh3InitiatorOptions? {
        // A scan overrides everything else: no lease, alias, pseudonym flag or relay route is
        // passed.
        qrScan?.let {
            return Bmh3Policy.initiatorOptions(
                selected, layer, log, pinResult = pinResult, qrScan = it
            )
        }
        if (!decision.bmh3) return null
        return Bmh3Policy.initiatorOptions(
            selected, layer, log, pinResult = pinResult,
            leaseSource = leaseSource, pseudonyms = pseudonymMode,
            strangerIdentity = callerAlias,
            relayEdges = relayRoute.relayEdges,
            relayHop = relayRoute.relayHop,
            contactHelper = relayRoute.contactHelper
        )
    }

    /**
     * The relay options passed to the initiator: whether relay edges are
     * served, an optional relay hop and an optional contact helper.
     */
    class RelayRoute(
        val relayEdges: Boolean,
        val relayHop: DiscoveryAnnouncement?,
        val contactHelper: DiscoveryAnnouncement?
    ) {
        companion object {
            val NONE = RelayRoute(false, null, null)
        }
    }

    companion object {
        /**
         * A plan that is never BMH3: with no scan, initiator is null for every layer.
         */
        val OFF = Bmh3AttemptPlan(null, Bmh3Choice.Decision(false, Bmh3Choice.Reason.OFF), false, null)

        /**
         * Pinning needs a selected, non-rotating target outside pseudonym mode.
         */
        fun pinAllowed(selected: DiscoveryAnnouncement?, pseudonymMode: Boolean): Boolean =
            selected != null && !selected.rotating && !pseudonymMode

        /**
         * The default pin is a no-op, so when pinning is allowed the sink is still non-null.
         */
        fun create(
            enabled: Boolean,
            only: Boolean,
            selected: DiscoveryAnnouncement?,
            pinned: Boolean,
            pseudonymMode: Boolean,
            qrScan: Bvmid2Payload? = null,
            pin: (ByteArray) -> Unit = {},
            leaseSource: Bmh3LeaseSource? = null,
            log: (String) -> Unit = {},
            newAlias: () -> SigningIdentity = Bmh3Policy.pseudonymKeys::fresh,
            relayRoute: RelayRoute = RelayRoute.NONE,
            wifiMarker: Boolean = false
        ): Bmh3AttemptPlan {
            val decision = if (qrScan != null) {
                // A QR scan always selects BMH3.
                Bmh3Choice.Decision(true, Bmh3Choice.Reason.ONLY)
            } else {
                // Pseudonym mode is treated as BMH3-only.
                Bmh3Choice.decide(enabled, only || pseudonymMode, selected, pinned)
            }
            // The choice is logged only when it was actually decided, not forced by a scan.
            if (qrScan == null) {
                log(Bmh3Log.choice(decision.version, decision.reason.name.lowercase()))
            }
            // Minted once here, so every layer's initiator in this attempt shares one alias.
            val alias = if (qrScan == null && decision.bmh3 && pseudonymMode) newAlias() else null
            // Pseudonym mode is stored off under a scan, but pinning still checks the caller's
            // flag, so a scanned attempt in pseudonym mode gets no pin sink.
            return Bmh3AttemptPlan(
                selected, decision, pseudonymMode && qrScan == null, alias,
                qrScan, if (pinAllowed(selected, pseudonymMode)) pin else null, leaseSource, log,
                relayRoute, wifiMarker
            )
        }
    }
}
