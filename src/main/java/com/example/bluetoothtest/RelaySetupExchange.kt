package com.example.bluetoothtest

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Plain-Bluetooth relay setup: the request/reply exchange run over an
 * established link. Used by the two entry points, the outgoing side asking
 * for a relayed route and the helping side asking a phone to seek a route,
 * so both share the same deadline and reply watchdog.
 *
 * A SETUP read is accepted only while a request of our own is outstanding.
 */
object RelaySetupExchange {
    /** Extra time past the requested remaining time to wait for the reply
     *  before the link is closed. */
    const val SETUP_REPLY_GRACE_MS = 2_000L

    /** Block for the next SETUP record answering THIS request.
     *  A watchdog calls [closeLink] when [timeoutMs] lapses without a
     *  reply, so a helper that accepts a SETUP and then goes silent cannot
     *  hold the requester's thread forever. Every outcome other than a
     *  well-formed reply bound to [setupId] throws. */
    fun awaitReply(
        session: SecureBluetoothSession,
        setupId: ByteArray,
        timeoutMs: Long,
        closeLink: () -> Unit,
    ): RelaySetupMessage {
        // Set once the exchange ends; the watchdog checks it after waking, so a reply that arrives
        // just as the deadline lapses does not get its link closed.
        val done = AtomicBoolean(false)
        val watchdog = thread(
            name = "RelaySetupDeadline",
            isDaemon = true,
        ) {
            // An interrupt during the sleep means the exchange already ended; the thread then
            // exits without closing anything.
            try {
                Thread.sleep(timeoutMs)
            } catch (interrupted: InterruptedException) {
                return@thread
            }
            // runCatching keeps a failing closeLink from throwing on the watchdog thread.
            if (!done.get()) runCatching(closeLink)
        }
        // Enabled only after the request is sent and the watchdog runs, and reset in finally, so
        // SETUP records are accepted only while this request is outstanding.
        session.reader.acceptRelaySetup = true
        try {
            // Callers map an IOException thrown here to a timeout.
            val record = session.reader.read()
            require(record.type == SecureRecordType.RELAY_SETUP) {
                "Unexpected setup reply record ${record.type}"
            }
            val reply = RelaySetupCodec.decode(record.payload)
            // A request type arriving where an answer is expected is rejected like a malformed
            // reply.
            val replyId = when (reply) {
                is RelaySetupMessage.Ready -> reply.setupId
                is RelaySetupMessage.Fail -> reply.setupId
                is RelaySetupMessage.Setup, is RelaySetupMessage.Seek ->
                    throw IllegalArgumentException("Setup reply expected")
            }
            // Byte comparison; the message classes do not compare array contents for equality.
            require(replyId.contentEquals(setupId)) { "Setup reply for another request" }
            return reply
        } finally {
            session.reader.acceptRelaySetup = false
            done.set(true)
            watchdog.interrupt()
        }
    }

    fun writeMessage(
        session: SecureBluetoothSession,
        message: RelaySetupMessage,
    ) {
        session.writer.write(SecureRecordType.RELAY_SETUP, RelaySetupCodec.encode(message))
        // Flushed so the request is on the wire before the caller blocks for the reply.
        session.writer.flush()
    }

    /**
     * Ask the connected phone to serve [route] and wait for its answer.
     * [closeLink] is invoked by the deadline watchdog if the peer never
     * answers. On success returns the relay count the helper reported;
     * every refusal surfaces as [RelaySetupFailedException] carrying the
     * user-facing reason.
     */
    @Throws(RelaySetupFailedException::class)
    fun requestRoute(
        link: SecureBluetoothSession,
        route: RelayRoute,
        remainingMs: Int,
        helperOpening: List<OpeningEntry>? = null,
        acceptPseudonymousHelper: Boolean = false,
        closeLink: () -> Unit,
    ): Int {
        // Less than 2 s left is treated as a timeout before anything is sent to the peer.
        if (remainingMs < 2_000) {
            throw RelaySetupFailedException(
                RelaySetupFailure.TIMEOUT,
                RelaySetupFailure.TIMEOUT.userText,
            )
        }
        // Binding: the helper that answers must be the one the route chose.
        // A pseudonymous peer is accepted when the caller allows it; rotating
        // routes are checked against the helper's discovery offer; stable
        // routes compare the node id prefix.
        val helperIsChosen = if (acceptPseudonymousHelper && link.peerPseudonymous) {
            true
        } else if (route.rotating) {
            val announcement =
                RelayedCalls.helperOfferFor(route.helperPrefix)
            DiscoverySelectionCheck.check(
                announcement,
                0,
                link.peerNodeId.toByteArray(),
                helperOpening,
            ) == DiscoverySelectionCheck.Result.PASS
        } else {
            // copyOf pads a node id shorter than 6 bytes with zeros before comparing it with the
            // prefix.
            link.peerNodeId.toByteArray().copyOf(6)
                .contentEquals(route.helperPrefix)
        }
        if (!helperIsChosen) {
            throw RelaySetupFailedException(
                RelaySetupFailure.CHILD_AUTHENTICATION,
                "The phone that answered is not the helper that was chosen",
            )
        }
        // Refuse before sending anything to a peer that does not accept setup.
        if (!RelayedCalls.linkAcceptsSetup(link.peerCapabilities)) {
            throw RelaySetupFailedException(
                RelaySetupFailure.REFUSED,
                RelaySetupFailure.REFUSED.userText,
            )
        }
        // A fresh id per request, so a late answer to an earlier request fails the id check in
        // awaitReply.
        val setupId = RelaySetupCodec.newSetupId()
        writeMessage(
            link,
            RelaySetupMessage.Setup(
                target = route.target,
                budget = route.relays,
                remainingMs = remainingMs,
                setupId = setupId,
                rotating = route.rotating,
            ),
        )
        val reply =
            try {
                // Deadline is the caller's remaining time plus grace, e.g. remainingMs 5_000 gives
                // 7_000 ms.
                awaitReply(
                    link,
                    setupId,
                    timeoutMs =
                        remainingMs.toLong() + SETUP_REPLY_GRACE_MS,
                    closeLink,
                )
            } catch (timeout: IOException) {
                // The exchange did not finish within the deadline, or the read failed.
                throw RelaySetupFailedException(
                    RelaySetupFailure.TIMEOUT,
                    RelaySetupFailure.TIMEOUT.userText,
                )
            } catch (malformed: IllegalArgumentException) {
                // The require checks in awaitReply throw IllegalArgumentException; no peer reason
                // exists, so reason is null.
                throw RelaySetupFailedException(
                    null,
                    "The helping phone sent an invalid answer",
                )
            }
        return when (reply) {
            is RelaySetupMessage.Ready -> {
                // Never accept more relays than were requested.
                if (reply.relays > route.relays) {
                    throw RelaySetupFailedException(
                        null,
                        "The helping phone reported more relays than were asked for",
                    )
                }
                reply.relays
            }
            is RelaySetupMessage.Fail ->
                throw RelaySetupFailedException(reply.reason, reply.reason.userText)
            is RelaySetupMessage.Setup, is RelaySetupMessage.Seek ->
                throw RelaySetupFailedException(
                    null,
                    "The helping phone sent an invalid answer",
                )
        }
    }

    /**
     * Ask the connected phone to search nearby phones for a route toward
     * [route]'s target, as described by [seek].
     *
     * Returns the relay count the helper reported. Every refusal surfaces
     * as [RelaySetupFailedException]; its seekOutcome tells whether the
     * seek request was never sent ("no_seek"), the helper was not the
     * chosen one ("binding"), or the exchange did not complete cleanly
     * after sending ("ambiguous").
     */
    @Throws(RelaySetupFailedException::class)
    fun requestSeek(
        link: SecureBluetoothSession,
        route: RelayRoute,
        seek: RelaySetupMessage.Seek,
        helperOpening: List<OpeningEntry>?,
        closeLink: () -> Unit,
    ): Int {
        // Unlike requestRoute, seek always binds through the discovery offer; there is no
        // pseudonymous or prefix path.
        val helperIsChosen =
            DiscoverySelectionCheck.check(
                RelayedCalls.helperOfferFor(route.helperPrefix),
                0,
                link.peerNodeId.toByteArray(),
                helperOpening,
            ) == DiscoverySelectionCheck.Result.PASS
        if (!helperIsChosen) {
            throw RelaySetupFailedException(
                RelaySetupFailure.CHILD_AUTHENTICATION,
                "The phone that answered is not the helper that was chosen",
                seekOutcome = "binding",
            )
        }
        // Checked before the seek capability bit; nothing has been sent yet.
        if (!RelayedCalls.linkAcceptsSetup(link.peerCapabilities)) {
            throw RelaySetupFailedException(
                RelaySetupFailure.REFUSED,
                RelaySetupFailure.REFUSED.userText,
                seekOutcome = "no_seek",
            )
        }
        // The peer must advertise route search (bit 0) before a seek is sent.
        if ((link.peerRelaySeek and 1) == 0) {
            throw RelaySetupFailedException(
                null,
                "The helping phone does not search for routes",
                seekOutcome = "no_seek",
            )
        }
        writeMessage(link, seek)
        val reply =
            try {
                awaitReply(
                    link,
                    seek.setupId,
                    timeoutMs = seek.remainingMs.toLong() +
                        SETUP_REPLY_GRACE_MS,
                    closeLink,
                )
            } catch (timeout: IOException) {
                // Reason is null here even though the text is the timeout text; the helper may
                // have acted on the SEEK, so the outcome is ambiguous.
                throw RelaySetupFailedException(
                    null,
                    RelaySetupFailure.TIMEOUT.userText,
                    seekOutcome = "ambiguous",
                )
            } catch (malformed: IllegalArgumentException) {
                throw RelaySetupFailedException(
                    null,
                    "The helping phone sent an invalid answer",
                    seekOutcome = "ambiguous",
                )
            }
        return when (reply) {
            is RelaySetupMessage.Ready -> {
                // Bounded by the budget sent in the SEEK, not by route.relays.
                if (reply.relays > seek.budget) {
                    throw RelaySetupFailedException(
                        null,
                        "The helping phone reported more relays than were asked for",
                    )
                }
                reply.relays
            }
            is RelaySetupMessage.Fail ->
                throw RelaySetupFailedException(reply.reason, reply.reason.userText)
            is RelaySetupMessage.Setup, is RelaySetupMessage.Seek ->
                throw RelaySetupFailedException(
                    null,
                    "The helping phone sent an invalid answer",
                    seekOutcome = "ambiguous",
                )
        }
    }
}
