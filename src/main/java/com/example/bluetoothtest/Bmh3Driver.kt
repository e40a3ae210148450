/*
 * Runs one side of a BMH/3 handshake over a byte channel by feeding messages between the channel
 * and a Bmh3Initiator or Bmh3Responder state machine. Each entry point builds a Bmh3Config from
 * the options, exchanges messages in a fixed order, and returns the state machine's result.
 * Success and failure are both logged with the role, negotiated order and elapsed time; exceptions
 * are logged, then rethrown unchanged.
 */
package com.example.bluetoothtest

/**
 * Byte-pipe helpers that run one handshake role over a [Bmh3Channel].
 */
object Bmh3Driver {
    /**
     * nanoTime is monotonic, so this is valid only for measuring durations, not wall time.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L

    fun initiate(
        purpose: Bmh3Purpose,
        channel: Bmh3Channel,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3InitiatorOptions,
        layer: String,
        intent: Int? = null,
        buildTag: BuildTag? = null,
    ): Bmh3Result {
        val started = nowMs()
        val pseudonymous = options.entropy
        // A stranger presentation is built only when a stranger identity is configured; otherwise
        // config.stranger is null.
        val presentation = options.strangerIdentity?.let {
            Bmh3Presentation.stranger(it, capabilities, purpose, responder = false)
        }
        // The Wi-Fi marker is dropped for every purpose except LINK.
        val wifiMarked = options.wifiMarker && purpose == Bmh3Purpose.LINK
        val config = Bmh3Config(
            purpose = purpose,
            identity = identity,
            capabilities = capabilities,
            entropy = pseudonymous,
            buildTag = buildTag,
            stranger = presentation,
            wifiMarker = wifiMarked,
        )
        // The expected peer from the contact tag is checked before the caller's own checkResponder
        // runs.
        val expected = options.contactTag?.expectedPeer
        val initiator = Bmh3Initiator(
            config = config,
            contactTag = options.contactTag,
            intent = intent,
            checkResponder = { responder ->
                if (expected != null && responder.nodeId != expected) {
                    throw Bmh3Failure("not the expected contact")
                }
                options.checkResponder(responder)
            },
        )
        try {
            // Order: send message 1, receive message 2 and send the reply, then read message 4
            // only if the handshake is not yet complete.
            channel.send(initiator.message1())
            channel.send(initiator.onMessage2(channel.receive()))
            if (!initiator.isComplete) {
                initiator.onMessage4(channel.receive())
            }
            val result = initiator.result()
            options.log(Bmh3Log.handshake(layer, "initiator", result.order, "ok", nowMs() - started))
            // The presentation log is written only when a stranger identity was configured.
            if (options.strangerIdentity != null) {
                options.log(
                    Bmh3Log.present(
                        layer,
                        "initiator",
                        result.ownPseudonymous,
                        if (result.ownPseudonymous) "stranger" else "contact",
                    )
                )
            }
            return result
        } catch (error: Exception) {
            // Uses chosenOrder because no result exists after a failure.
            options.log(
                Bmh3Log.handshake(
                    layer,
                    "initiator",
                    initiator.chosenOrder,
                    failureClass(error),
                    nowMs() - started,
                )
            )
            throw error
        }
    }

    /**
     * The first message has already been read by the caller and is passed in as first.
     */
    fun respond(
        purpose: Bmh3Purpose,
        channel: Bmh3Channel,
        first: ByteArray,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3ResponderOptions,
        layer: String,
        buildTag: BuildTag? = null,
    ): Bmh3Result {
        val started = nowMs()
        val pseudonymous = options.entropy
        val presentation = options.strangerIdentity?.let {
            Bmh3Presentation.stranger(it, capabilities, purpose, responder = true)
        }
        // relaySeek is called only for LINK handshakes.
        val relaySeek = if (purpose == Bmh3Purpose.LINK) options.relaySeek() else null
        val config = Bmh3Config(
            purpose = purpose,
            identity = identity,
            capabilities = capabilities,
            entropy = pseudonymous,
            buildTag = buildTag,
            stranger = presentation,
            relaySeek = relaySeek,
        )
        val responder = Bmh3Responder(
            config = config,
            mode = options.mode,
            tagChecks = options.tagChecks,
            opening = options.opening,
            replayCache = options.replayCache,
            beforeReply = options.beforeReply,
            admitInitiator = options.admitInitiator,
        )
        try {
            channel.send(responder.onMessage1(first))
            // onMessage3 returns null when no fourth message is owed, mirroring the initiator's
            // isComplete check.
            responder.onMessage3(channel.receive())?.let { channel.send(it) }
            val result = responder.result()
            options.log(Bmh3Log.handshake(layer, "responder", result.order, "ok", nowMs() - started))
            if (options.strangerIdentity != null) {
                options.log(
                    Bmh3Log.present(
                        layer,
                        "responder",
                        result.ownPseudonymous,
                        if (result.ownPseudonymous) "stranger" else "tag",
                    )
                )
            }
            return result
        } catch (error: Exception) {
            options.log(
                Bmh3Log.handshake(
                    layer,
                    "responder",
                    responder.chosenOrder,
                    failureClass(error),
                    nowMs() - started,
                )
            )
            throw error
        }
    }

    /**
     * Bmh3Failure reasons become log tokens, e.g. "not the expected contact" becomes
     * "not_the_expected_contact"; other exceptions log their simple class name.
     */
    private fun failureClass(error: Exception): String = when (error) {
        is Bmh3Failure -> error.reason.replace(' ', '_')
        else -> error.javaClass.simpleName
    }
}
