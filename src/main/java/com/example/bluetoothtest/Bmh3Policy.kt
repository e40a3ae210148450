package com.example.bluetoothtest

/**
 * Process-wide shared state. The replay cache and signingBudget here are the defaults that
 * responderOptions uses when no per-epoch guard applies.
 */
object Bmh3Policy {
    /** Connection layer a BMH3 handshake runs for. */
    enum class Layer { LINK, ENDPOINT }

    val replayCache = Bmh3ReplayCache()
    val signingBudget = Bmh3SigningBudget()
    val meetBudget = Bmh3SigningBudget(3, 10_000L)
    val pseudonymKeys = Bmh3PseudonymKeys()
    val epochGuards = Bmh3EpochGuards()

    /** Encoded BDO1 bytes past the magic and the byte that follows it, null
     *  when there are no entries. */
    fun openingValue(entries: List<OpeningEntry>): ByteArray? {
        // An empty list yields null rather than an encoded empty BDO1.
        if (entries.isEmpty()) return null
        val bdo1 = DiscoveryOpeningCodec.encode(entries)
        // Drops the magic and the one byte after it. For example, with a 4-byte MAGIC the result
        // starts at index 5 of the encoded bytes.
        return bdo1.copyOfRange(DiscoveryOpeningCodec.MAGIC.size + 1, bdo1.size)
    }

    /** Checks that the peer's identity matches the selected announcement's
     *  opening entries. LINK connections toward an announcement with a route
     *  cost above 0 are not checked here. */
    fun checkSelected(
        selected: DiscoveryAnnouncement,
        layer: Layer,
        peer: Bmh3Peer,
    ) {
        // Relayed LINK announcements (route cost 1 or more) return without any check. Route cost 0
        // and every ENDPOINT selection are always checked.
        if (layer == Layer.LINK && selected.routeCost > 0) return
        val result = DiscoverySelectionCheck.check(
            selected,
            RotatingDiscoveryIds.roleFor(selected),
            peer.nodeId.toByteArray(),
            peer.openingEntries(),
        )
        // require throws IllegalArgumentException. Inside postHandshake this stops the callback
        // before any pinning that follows it.
        require(result == DiscoverySelectionCheck.Result.PASS) {
            if (layer == Layer.LINK) "Peer identity changed between discovery and connection"
            else "Call peer identity changed between discovery and connection"
        }
    }

    /** Initiator options for a client connection.
     *  - LINK toward a relayed announcement with relay edges on (and no QR
     *    scan): handled by [relayLinkOptions].
     *  - QR scan: tag from the scanned payload, responder checked against it.
     *  - Otherwise: contact tag for the selected announcement; a throwaway
     *    identity is used toward a relay, a pseudonym key when requested. */
    fun initiatorOptions(
        selected: DiscoveryAnnouncement?,
        layer: Layer,
        log: (String) -> Unit,
        wallEpoch: Long = RotatingDiscoveryIds.wallEpoch(System.currentTimeMillis() / 1000L),
        pinResult: ((Bmh3Peer) -> Unit)? = null,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        throwawayIdentity: () -> SigningIdentity = { KeyPairSigningIdentity(generateEcKeyPair()) },
        leaseSource: Bmh3LeaseSource? = null,
        pseudonyms: Boolean = false,
        pseudonymKeys: Bmh3PseudonymKeys = Bmh3Policy.pseudonymKeys,
        strangerIdentity: SigningIdentity? = null,
        qrScan: Bvmid2Payload? = null,
        admitLinkPeer: (Bmh3Peer) -> Unit = { PeerIdentityGate.admit(it.nodeId, it.spki) },
        relayEdges: Boolean = false,
        relayHop: DiscoveryAnnouncement? = null,
        contactHelper: DiscoveryAnnouncement? = null,
    ): Bmh3InitiatorOptions {
        // Only true for LINK with a non-null selection whose route cost is above 0.
        val towardRelay = layer == Layer.LINK && selected != null && selected.routeCost > 0
        // A QR scan takes priority over relay edges, even toward a relayed announcement.
        if (towardRelay && relayEdges && qrScan == null) {
            return relayLinkOptions(
                relayHop, contactHelper, wallEpoch, leaseSource,
                entropy, throwawayIdentity, pinResult, log,
            )
        }
        // This branch uses no throwaway, stranger identity or link admission, whatever pseudonyms
        // or towardRelay say.
        if (qrScan != null) {
            // QR scan: the scanned payload supplies the tag and the responder
            // is checked against it, then against the selection if any.
            return Bmh3InitiatorOptions(
                contactTag = QrScanPolicy.tag(qrScan),
                checkResponder = { peer ->
                    QrScanPolicy.checkResponder(qrScan, peer)
                    selected?.let { checkSelected(it, layer, peer) }
                    pinResult?.invoke(peer)
                },
                entropy = entropy,
                log = log,
            )
        }
        // The steps run in order: admission, then the selection check, then pinning. A throwing
        // check therefore prevents pinning. The throwaway identity is created here, when the
        // options are built, and only toward a relay. An explicit strangerIdentity wins over a
        // fresh pseudonym key.
        return Bmh3InitiatorOptions(
            contactTag = Bmh3ContactTags.initiatorTag(selected, wallEpoch, leaseSource, !towardRelay),
            checkResponder = { peer ->
                // Pseudonymous peers skip admission, selection binding and pinning.
                if (layer == Layer.LINK && !towardRelay && !peer.pseudonymous) admitLinkPeer(peer)
                if (selected != null && !peer.pseudonymous) checkSelected(selected, layer, peer)
                if (!peer.pseudonymous) pinResult?.invoke(peer)
            },
            entropy = entropy,
            identityOverride = if (towardRelay) throwawayIdentity() else null,
            strangerIdentity =
                if (!pseudonyms || selected == null || towardRelay) null
                else strangerIdentity ?: pseudonymKeys.fresh(),
            log = log,
        )
    }

    /** Whether a relay hop connection runs BMH3: requires BMH3 enabled and
     *  [Bmh3Choice] deciding for it. */
    fun relayHopUsesBmh3(
        bmh3Enabled: Boolean,
        only: Boolean,
        pseudonymMode: Boolean,
        hop: DiscoveryAnnouncement,
        pinned: Boolean,
    ): Boolean =
        bmh3Enabled &&
            Bmh3Choice.decide(enabled = true, only = only || pseudonymMode, offer = hop, pinned = pinned).bmh3

    /** LINK connection over a relay edge. With a contact helper for which a
     *  contact tag can be built, the tag is sent toward it and the peer must
     *  answer with its real identity; otherwise falls back to
     *  [relayHopOptions]. */
    fun relayLinkOptions(
        hop: DiscoveryAnnouncement?,
        contactHelper: DiscoveryAnnouncement?,
        wallEpoch: Long,
        leaseSource: Bmh3LeaseSource?,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        throwawayIdentity: () -> SigningIdentity = { KeyPairSigningIdentity(generateEcKeyPair()) },
        pinResult: ((Bmh3Peer) -> Unit)? = null,
        log: (String) -> Unit = {},
    ): Bmh3InitiatorOptions {
        if (contactHelper != null) {
            val tag = Bmh3ContactTags.initiatorTag(contactHelper, wallEpoch, leaseSource, true)
            // A null tag falls through to the untagged hop below, as does a missing helper.
            if (tag != null) return Bmh3InitiatorOptions(
                contactTag = tag,
                checkResponder = { peer ->
                    if (peer.pseudonymous) throw Bmh3Failure("contact helper answered with a throwaway")
                    checkSelected(contactHelper, Layer.LINK, peer)
                    pinResult?.invoke(peer)
                },
                entropy = entropy,
                log = log,
            )
        }
        // Untagged hop with a throwaway identity.
        return relayHopOptions(hop, entropy, throwawayIdentity, log)
    }

    /** Untagged hop: a non-pseudonymous peer is checked against the hop
     *  announcement. The throwaway identity is created when the options are
     *  built. */
    fun relayHopOptions(
        hop: DiscoveryAnnouncement?,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        throwawayIdentity: () -> SigningIdentity = { KeyPairSigningIdentity(generateEcKeyPair()) },
        log: (String) -> Unit = {},
    ): Bmh3InitiatorOptions =
        Bmh3InitiatorOptions(
            contactTag = null,
            checkResponder = { peer ->
                if (!peer.pseudonymous && hop != null) checkSelected(hop, Layer.LINK, peer)
            },
            entropy = entropy,
            strangerIdentity = throwawayIdentity(),
            log = log,
        )

    /** Responder options for the BMH3 listener: contact-tag checks (when
     *  contacts-only or pseudonymous) plus an optional QR tag check, the
     *  opening value, replay cache and signing budget (scoped to the epoch
     *  for pseudonymous listeners), the QR screen-only rule and the
     *  initiator admission hook. */
    fun responderOptions(
        opening: List<OpeningEntry>,
        fixedPrefix: ByteArray,
        admitInitiator: (Bmh3Peer, Boolean) -> Boolean,
        log: (String) -> Unit,
        wallEpoch: Long = RotatingDiscoveryIds.wallEpoch(System.currentTimeMillis() / 1000L),
        budget: Bmh3SigningBudget = Bmh3Policy.signingBudget,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        leaseSource: Bmh3LeaseSource? = null,
        pseudonyms: Boolean = false,
        pseudonymKeys: Bmh3PseudonymKeys = Bmh3Policy.pseudonymKeys,
        epoch: Long? = null,
        guards: Bmh3EpochGuards = Bmh3Policy.epochGuards,
        qrDisplay: QrCodeDisplay? = null,
        qrGate: QrConnectionGate? = null,
        screenOnlyReachable: Boolean = qrDisplay?.screenOnlyReachable ?: false,
    ): Bmh3ResponderOptions {
        val contactsOnly = Bmh3Feature.contactsOnly
        // Pseudonymous listeners get a fresh identity; with an epoch, budget
        // and replay cache are scoped to it.
        val stranger = if (pseudonyms) pseudonymKeys.fresh() else null
        // A per-epoch guard exists only when both pseudonyms and an epoch are set. Otherwise the
        // shared replay cache and the passed budget are used.
        val guard = if (stranger != null && epoch != null) guards.forEpoch(epoch) else null
        val replay = guard?.replayCache ?: Bmh3Policy.replayCache
        val spend = guard?.budget ?: budget
        // Needs both display and gate. The QR check is appended even when contact tags are not
        // checked.
        val qrCheck = if (qrDisplay != null && qrGate != null) qrDisplay.tagCheck(qrGate) else null
        // Tags are checked in contacts-only mode or for a pseudonymous listener.
        val checkTags = contactsOnly || stranger != null
        return Bmh3ResponderOptions(
            mode = if (contactsOnly) Bmh3ResponderMode.CONTACTS_ONLY else Bmh3ResponderMode.EVERYONE,
            tagChecks =
                (if (checkTags) Bmh3ContactTags.responderChecks(opening, fixedPrefix, wallEpoch, leaseSource)
                else emptyList<Bmh3ContactTag>())
                    .plus(listOfNotNull(qrCheck)),
            opening = openingValue(opening),
            replayCache = replay,
            beforeReply = { authenticated ->
                // Screen-only reachable: only a reserved QR link may proceed.
                if (screenOnlyReachable && qrGate?.linkReserved != true) {
                    log("bmh3: event=qr_screen_only_refused")
                    throw Bmh3Failure("qr screen only")
                }
                if (!authenticated) spend.spend()
            },
            admitInitiator = { peer, authenticated ->
                val qrAttempt = qrGate?.linkReserved == true
                when {
                    // Refuses by returning false, while budgetCheck refuses by throwing.
                    qrDisplay?.screenOnlyReachable == true && !qrAttempt -> {
                        log("bmh3: event=qr_screen_only_refused")
                        false
                    }
                    // A matched tag from a lease this peer was never given.
                    !qrAttempt && authenticated && Bmh3Feature.testLeaseKey == null &&
                        leaseSource != null && !leaseSource.deliveredTo(peer.nodeId) -> {
                        log("bmh3: event=lease_misuse")
                        false
                    }
                    else -> admitInitiator(peer, authenticated)
                }
            },
            acceptBmh2 = !contactsOnly && stranger == null && !screenOnlyReachable,
            entropy = entropy,
            log = log,
            strangerIdentity = stranger,
        )
    }
}
