/*
 * Adapts the seek search to the relay's live state by supplying discovery offers, scanning through
 * the host, checking own identities and opening downstream children. dialTarget links straight to
 * an offer's RDI, while dialChild links to an intermediate peer and then asks it to search one hop
 * further with a Setup or Seek message. Both dials store the opened session in
 * relay.downstreamSession and pass stage changes into the shared stage ref. Each failure branch
 * calls dropChild before returning its result.
 */
package com.example.bluetoothtest

import android.content.Context
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The I/O adapter for [RelaySeekSearch]: the discovery offers and scan, the own-RDI
 * exclusion, the target dial and the downstream-child summon over the current
 * transport and parent.
 */
internal class SeekEffects(
    private val transport: BluetoothTransportOption,
    private val host: RelayHelperHost,
    private val owner: Any,
    private val relay: BluetoothPrivateCallRelay,
    private val replied: AtomicBoolean,
    private val context: Context,
    private val parent: BluetoothPrivateCallRelay.OnDemandParent,
    private val timeLeftMs: () -> Int,
    private val dropChild: () -> Unit,
    private val stage: Ref.ObjectRef<BluetoothPrivateCallRelay.OnDemandStage>,
    private val zeroTarget: ByteArray,
    private val plainId: ByteArray?,
    private val nonce: ByteArray?,
    private val token: ByteArray?,
    private val skip: List<ByteArray>,
) : RelaySeekSearch.Effects<BleL2capPeer> {
    override fun offers(sinceMs: Long): List<SeenOffer<BleL2capPeer>> {
        // If the epoch lookup throws, -1 is passed to the bad-address check instead.
        val epoch = runCatching { RotatingDiscovery.currentEpoch() }.getOrDefault(-1L)
        return RelayedCallsRuntime.seekOffers.since(sinceMs)
            .filter {
                // Offers on another transport, or whose address was marked bad in this epoch, are
                // left out.
                it.announcement.transportOption() == transport &&
                    !RelaySeekHelperState.badAddresses.bad(it.address, epoch)
            }
    }

    override fun scan(untilMs: Long, done: () -> Boolean) =
        host.seekScan(owner, untilMs, done)

    /**
     * If the own-RDI lookup fails, the list is empty, so no RDI counts as our own.
     */
    override fun isOwnId(rdi: ByteArray) = runCatching { RotatingDiscovery.ownRdis(0) }
        .getOrDefault(emptyList())
        .any { it.contentEquals(rdi) }

    /**
     * The search halts once the relay is cancelled or no longer running, or once a reply has
     * already been sent.
     */
    override fun stopped() = relay.cancelled || !relay.running.get() || replied.get()

    override fun dialTarget(
        offer: SeenOffer<BleL2capPeer>,
        allowRetry: Boolean,
        attempts: (Int) -> Unit,
    ): RelaySeekSearch.DialResult {
        // Snapshot so that finally reports only the connects this dial made, on success or failure
        // alike.
        val before = relay.connectCount.get()
        return try {
            // Dials the offer itself as the final target, with no further hop budget.
            relay.downstreamSession = relay.openOnDemandChild(
                context,
                transport,
                parent,
                offer.peer,
                offer.rdi,
                nextBudget = 0,
                hopPrefix = null,
                rotating = true,
                startedNs = System.nanoTime(),
                remainingMs = timeLeftMs(),
                bmh3 = true,
                allowRetry = allowRetry,
                setStage = { stage.element = it },
            )
            RelaySeekSearch.DialResult.LINKED
        } catch (e: IOException) {
            dropChild()
            RelaySeekSearch.DialResult.FAILED
        } catch (e: Exception) {
            dropChild()
            // Any non-I/O failure marks the address bad for the current epoch.
            runCatching { RelaySeekHelperState.badAddresses.record(offer.address, RotatingDiscovery.currentEpoch()) }
            RelaySeekSearch.DialResult.IDENTITY
        } finally {
            attempts(relay.connectCount.get() - before)
        }
    }

    override fun dialChild(
        offer: SeenOffer<BleL2capPeer>,
        remainingMs: Int,
        allowRetry: Boolean,
        attempts: (Int) -> Unit,
    ): RelaySeekSearch.ChildResult {
        val before = relay.connectCount.get()
        return try {
            // Connects to the offer as a hop, using zeroTarget with the offer's RDI as prefix and
            // a budget of one. A peer whose peerRelaySeek low bit is clear is refused through
            // NoSeekException.
            val session = relay.openOnDemandChild(
                context,
                transport,
                parent,
                offer.peer,
                zeroTarget,
                nextBudget = 1,
                hopPrefix = offer.rdi,
                rotating = true,
                startedNs = System.nanoTime(),
                remainingMs = timeLeftMs(),
                bmh3 = true,
                allowRetry = allowRetry,
                extraCheck = {
                    if ((it.peerRelaySeek and 1) == 0)
                        throw BluetoothPrivateCallRelay.NoSeekException()
                },
                setStage = { stage.element = it },
            )
            relay.downstreamSession = session
            stage.element = BluetoothPrivateCallRelay.OnDemandStage.WAITING_FOR_NEXT
            // Keeps one second in reserve and caps at 20 s, so 25,000 ms left gives 20,000 and
            // 2,500 left gives 1,500. The second case is below 2,000, so the child is closed.
            val time = (timeLeftMs() - 1_000).coerceAtMost(20_000)
            if (time < 2_000 || time > remainingMs) {
                dropChild()
                return RelaySeekSearch.ChildResult.Closed
            }
            val setupId = RelaySetupCodec.newSetupId()
            // Without plainId a Seek is sent, and a missing nonce or token throws there, which
            // ends up as Identity below.
            val setup = if (plainId != null) {
                RelaySetupMessage.Setup(plainId, 1, time, setupId, true)
            } else {
                RelaySetupMessage.Seek(1, time, setupId, requireNotNull(nonce), requireNotNull(token), skip)
            }
            RelaySetupExchange.writeMessage(session, setup)
            // Waits up to two seconds beyond the granted time, and the callback closes
            // relay.downstream.
            val reply = RelaySetupExchange.awaitReply(
                session, setupId, time + 2_000L, { relay.downstream?.close() },
            )
            if (reply is RelaySetupMessage.Ready) {
                RelaySeekSearch.ChildResult.Ready(reply.relays)
            } else {
                dropChild()
                if (reply is RelaySetupMessage.Fail) {
                    RelaySeekSearch.ChildResult.Fail(reply.reason)
                } else {
                    RelaySeekSearch.ChildResult.Closed
                }
            }
        } catch (e: BluetoothPrivateCallRelay.NoSeekException) {
            dropChild()
            RelaySeekSearch.ChildResult.NoSeek
        } catch (e: IOException) {
            dropChild()
            RelaySeekSearch.ChildResult.Closed
        } catch (e: Exception) {
            // Unlike dialTarget, this path does not record the address as bad.
            dropChild()
            RelaySeekSearch.ChildResult.Identity
        } finally {
            attempts(relay.connectCount.get() - before)
        }
    }
}
