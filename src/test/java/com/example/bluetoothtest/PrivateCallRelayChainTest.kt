/*
 * Checks PrivateCallRelayChain's admission rules using DiscoveryAnnouncement offers built from a
 * node ID prefix and a route cost. Three fixed 32-byte IDs, filled with 1, 2 and 3, act as this
 * phone, the callee and a relay. In these tests, a route cost of 0 is an offer heard straight from
 * the callee, and a higher cost is an offer that came through relays. The tests cover which offers
 * are taken, which child links and parents a relay accepts, and the offer a relay advertises
 * onward.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which offers, children and parents a private-call relay admits. */
class PrivateCallRelayChainTest {
    private val localNodeId = ByteArray(32) { 1 }
    private val calleeNodeId = ByteArray(32) { 2 }
    private val relayNodeId = ByteArray(32) { 3 }

    /**
     * Only the first 6 bytes of the ID become the announcement's prefix.
     */
    private fun offer(prefix: ByteArray, routeCost: Int, version: Int = DiscoveryAnnouncement.FIXED_PREFIX_VERSION) =
        DiscoveryAnnouncement(prefix.copyOf(6), 0x41, 0, 0, routeCost, 0, version = version)

    /**
     * Supplies this phone's ID and a fixed flag value. By default chaining is on and the selection
     * check has not passed.
     */
    private fun childProblem(offer: DiscoveryAnnouncement, child: ByteArray, maxChildren: Int, chain: Boolean = true, opens: Boolean = false) =
        PrivateCallRelayChain.childProblem(offer, child, maxChildren, localNodeId, chain, 0x02, opens)

    @Test
    fun offersAreAdmittedWithinTheChainLimitAndNeverThisPhonesOwn() {
        val local = localNodeId.copyOf(6)
        // Without chaining only cost 0 is taken. With chaining, cost 1 is taken but MAX_RELAY_HOPS
        // is not.
        assertTrue(PrivateCallRelayChain.admitsOffer(offer(calleeNodeId, 0), local, chainEnabled = false))
        assertFalse(PrivateCallRelayChain.admitsOffer(offer(calleeNodeId, 1), local, chainEnabled = false))
        assertTrue(PrivateCallRelayChain.admitsOffer(offer(calleeNodeId, 1), local, chainEnabled = true))
        assertFalse(
            PrivateCallRelayChain.admitsOffer(offer(calleeNodeId, PrivateCallSignalMessage.MAX_RELAY_HOPS), local, chainEnabled = true),
        )
        // An offer carrying this phone's own prefix is refused even at cost 0.
        assertFalse(PrivateCallRelayChain.admitsOffer(offer(localNodeId, 0), local, chainEnabled = true))
    }

    @Test
    fun aDirectOffersChildMustBeItsCalleeAndARelayedOffersChildARelay() {
        val direct = offer(calleeNodeId, 0)
        // A direct offer takes the callee even with 0 child slots, but refuses a relay or this
        // phone.
        assertNull(childProblem(direct, calleeNodeId, 0))
        assertNotNull(childProblem(direct, relayNodeId, 1))
        assertNotNull(childProblem(direct, localNodeId, 0))
        // A rotating offer's prefix names no node: only its selection check proves the callee.
        val rotating = offer(ByteArray(6) { 7 }, 0, DiscoveryAnnouncement.ROTATING_VERSION)
        assertNotNull(childProblem(rotating, calleeNodeId, 0))
        // Only when opens is true does a rotating offer accept the callee.
        assertNull(childProblem(rotating, calleeNodeId, 0, opens = true))

        val relayed = offer(calleeNodeId, 1)
        assertNull(childProblem(relayed, relayNodeId, 1))
        // A relayed offer needs at least one child slot and chaining on.
        assertNotNull(childProblem(relayed, relayNodeId, 0))
        assertNotNull(childProblem(relayed, relayNodeId, 1, chain = false))
        assertFalse(PrivateCallRelayChain.verifyChildLinkPrefix(relayed, true))
        // For a relayed offer the child prefix is not checked; only an exact classic child is
        // allowed. For a direct offer the prefix is checked.
        assertTrue(PrivateCallRelayChain.classicExactChildOnly(relayed, true))
        assertTrue(PrivateCallRelayChain.verifyChildLinkPrefix(direct, true))
    }

    @Test
    fun aParentThatClosesALoopIsRefused() {
        val callee = calleeNodeId.copyOf(6)
        val caller = ByteArray(32) { 4 }
        // A caller distinct from this phone, the relay and the callee passes. Each following line
        // uses one of those three IDs as the caller and is refused.
        assertNull(PrivateCallRelayChain.parentProblem(caller, relayNodeId, callee, localNodeId, true))
        assertNotNull(PrivateCallRelayChain.parentProblem(localNodeId, relayNodeId, callee, localNodeId, true))
        assertNotNull(PrivateCallRelayChain.parentProblem(relayNodeId, relayNodeId, callee, localNodeId, true))
        assertNotNull(PrivateCallRelayChain.parentProblem(calleeNodeId, relayNodeId, callee, localNodeId, true))
    }

    @Test
    fun theRelayAdvertisesTheCalleeOneRelayFartherOnItsOwnTransport() {
        val gattOffer = offer(calleeNodeId, 1).copy(flags = 0x41 or DiscoveryAnnouncement.FLAG_GATT_TRANSPORT)
        val advertised = PrivateCallRelayChain.parentOffer(gattOffer, DiscoveryAnnouncement.FLAG_CLASSIC_TRANSPORT)
        // Cost 1 in, 2 out: the relay adds itself as one more hop.
        assertEquals(2, advertised.routeCost)
        assertTrue(advertised.nodeIdPrefix.contentEquals(gattOffer.nodeIdPrefix))
        // The transport follows the classic flag passed in, not the offer's GATT flag.
        assertEquals(BluetoothTransportOption.CLASSIC_RFCOMM, advertised.transportOption())
        assertTrue(advertised.isPrivateCallOffer())
    }
}
