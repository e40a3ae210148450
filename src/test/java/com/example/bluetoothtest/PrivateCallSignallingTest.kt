/*
 * Wires two Phone objects together so that every signal one sends is encoded, decoded and handled
 * by the other at once, all on the test thread. A Phone turns an INVITE into a fresh incoming
 * state and an immediate RINGING reply. It passes camera signals to its VoiceCallNegotiation and
 * maps the remaining handled signals to PrivateCallEvent transitions; local actions go through
 * act. ring() brings both sides to their ringing phases under one call ID, and each test then
 * plays out one ending. The last test checks the codec's round trip and its refusals.
 */
package com.example.bluetoothtest

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two phones' call state machines driven by each other's signals, sent through the wire codec. */
class PrivateCallSignallingTest {
    /**
     * The callee's state is null until an INVITE arrives, so send or act before then throws on the
     * !!.
     */
    private class Phone(var state: PrivateCallState?, val negotiation: VoiceCallNegotiation) {
        lateinit var peer: Phone

        fun send(signal: PrivateCallSignal, reason: PrivateCallReason = PrivateCallReason.NONE) {
            // Every signal makes a full encode and decode pass.
            val bytes = PrivateCallSignalMessage(state!!.callId, signal, reason).encode()
            peer.receive(PrivateCallSignalMessage.decode(bytes))
        }

        fun receive(message: PrivateCallSignalMessage) {
            val event = when (message.signal) {
                PrivateCallSignal.INVITE -> {
                    state = PrivateCallState.incoming(message.callId)
                    // The reply goes out from inside the caller's send, so the caller is already
                    // ringing when that send returns.
                    return send(PrivateCallSignal.RINGING)
                }
                PrivateCallSignal.CAMERA_OFF, PrivateCallSignal.CAMERA_ON -> {
                    // Camera signals use the current phase and change only the negotiation, not
                    // the call state.
                    negotiation.onRemoteCameraSignal(state!!.phase, message.signal == PrivateCallSignal.CAMERA_ON)
                    return
                }
                PrivateCallSignal.RINGING -> PrivateCallEvent.REMOTE_RINGING
                PrivateCallSignal.ACCEPT -> PrivateCallEvent.REMOTE_ACCEPT
                PrivateCallSignal.DECLINE -> PrivateCallEvent.REMOTE_DECLINE
                PrivateCallSignal.CANCEL -> PrivateCallEvent.REMOTE_CANCEL
                PrivateCallSignal.HANG_UP -> PrivateCallEvent.REMOTE_HANG_UP
                else -> return
            }
            state = state!!.transition(event)
        }

        fun act(event: PrivateCallEvent) {
            state = state!!.transition(event)
        }
    }

    private val caller = Phone(PrivateCallState.outgoing(), VoiceCallNegotiation.outgoing(true, CallType.VOICE))
    private val callee = Phone(null, VoiceCallNegotiation.incoming(true))

    init {
        caller.peer = callee
        callee.peer = caller
    }

    private fun ring() {
        // Sends the negotiation's invite signals in order. The INVITE creates the callee's state
        // before CAMERA_OFF reads its phase.
        caller.negotiation.inviteSignals().forEach { caller.send(it) }
        assertEquals(PrivateCallPhase.OUTGOING_RINGING, caller.state!!.phase)
        assertEquals(PrivateCallPhase.INCOMING_RINGING, callee.state!!.phase)
        assertEquals(caller.state!!.callId, callee.state!!.callId)
    }

    @Test
    fun voiceCallIsAnsweredAndHungUp() {
        ring()
        // The caller's CAMERA_OFF after INVITE turns the ringing callee's call into voice.
        assertEquals(CallType.VOICE, callee.negotiation.localType)
        // acceptIfRinging gives the accepted state the first time, and null once the call is no
        // longer ringing.
        callee.state = callee.state!!.acceptIfRinging()
        assertNull(callee.state!!.acceptIfRinging())
        callee.negotiation.acceptSignals().forEach { callee.send(it) }
        // The ACCEPT among the callee's accept signals moves the caller to NEGOTIATING_MEDIA. Each
        // side then reports MEDIA_READY on its own.
        assertEquals(PrivateCallPhase.NEGOTIATING_MEDIA, caller.state!!.phase)
        caller.act(PrivateCallEvent.MEDIA_READY)
        callee.act(PrivateCallEvent.MEDIA_READY)
        assertEquals(PrivateCallPhase.ACTIVE, caller.state!!.phase)

        // The callee ends locally before signalling, so it is already ENDED when the caller hears
        // HANG_UP.
        callee.act(PrivateCallEvent.LOCAL_HANG_UP)
        callee.send(PrivateCallSignal.HANG_UP, PrivateCallReason.NORMAL)
        assertEquals(PrivateCallPhase.ENDED, caller.state!!.phase)
        assertEquals(PrivateCallPhase.ENDED, callee.state!!.phase)
        // An ended call takes no further event.
        assertThrows(IllegalStateException::class.java) { caller.act(PrivateCallEvent.LINK_LOST) }
    }

    @Test
    fun declinedCallEndsBothSides() {
        ring()
        callee.act(PrivateCallEvent.LOCAL_DECLINE)
        // BUSY is a reason the codec accepts on a DECLINE.
        callee.send(PrivateCallSignal.DECLINE, PrivateCallReason.BUSY)
        assertEquals(PrivateCallPhase.ENDED, caller.state!!.phase)
        assertEquals(PrivateCallPhase.ENDED, callee.state!!.phase)
    }

    @Test
    fun cancelBeforeTheCalleeTimeoutIsNotMissed() {
        ring()
        caller.act(PrivateCallEvent.LOCAL_CANCEL)
        caller.send(PrivateCallSignal.CANCEL)
        assertEquals(PrivateCallPhase.ENDED, callee.state!!.phase)
        // A cancel after 5000 ms of ringing does not read as missed.
        assertFalse(MissedCallNotification.isMissed(CallRingTimeout.cancelledMessage(true, 5_000L)))
    }

    @Test
    fun unansweredCallTimesOutAndIsMissed() {
        ring()
        val rangMs = CallRingTimeout.CALLER_MS
        // At CALLER_MS the caller has expired but the callee, also counted from 0, has not. The
        // caller's cancel therefore reaches a still-ringing callee and reads as missed.
        assertFalse(CallRingTimeout.calleeExpired(true, callee.state!!.phase, 0L, rangMs))
        assertTrue(CallRingTimeout.callerExpired(true, caller.state!!.phase, 0L, rangMs))
        caller.act(PrivateCallEvent.LOCAL_CANCEL)
        caller.send(PrivateCallSignal.CANCEL)
        assertEquals(PrivateCallPhase.ENDED, callee.state!!.phase)
        assertTrue(MissedCallNotification.isMissed(CallRingTimeout.cancelledMessage(true, rangMs)))
    }

    @Test
    fun lostLinkEndsAnActiveCall() {
        ring()
        callee.state = callee.state!!.acceptIfRinging()
        callee.send(PrivateCallSignal.ACCEPT)
        caller.act(PrivateCallEvent.MEDIA_READY)
        // LINK_LOST ends the call from NEGOTIATING_MEDIA, reached after one MEDIA_READY.
        caller.act(PrivateCallEvent.LINK_LOST)
        assertEquals(PrivateCallPhase.ENDED, caller.state!!.phase)
    }

    @Test
    fun signalCodecRoundTripsAndRefusesMalformedSignals() {
        val callId = UUID.randomUUID()
        // relayHops is set here on an invite, where the codec keeps it through the round trip.
        val invite = PrivateCallSignalMessage(callId, PrivateCallSignal.INVITE, relayHops = 2)
        assertEquals(invite, PrivateCallSignalMessage.decode(invite.encode()))
        val decline = PrivateCallSignalMessage(callId, PrivateCallSignal.DECLINE, PrivateCallReason.UNSUPPORTED)
        assertEquals(decline, PrivateCallSignalMessage.decode(decline.encode()))

        val bytes = decline.encode()
        assertThrows(IllegalArgumentException::class.java) {
            // Dropping the last byte leaves the message short, and decode refuses it.
            PrivateCallSignalMessage.decode(bytes.copyOf(bytes.size - 1))
        }
        // An unknown signal id.
        assertThrows(IllegalArgumentException::class.java) {
            // Byte 16, just after the 16-byte call ID, holds the signal id, and 99 names none.
            PrivateCallSignalMessage.decode(bytes.copyOf().also { it[16] = 99 })
        }
        // A decline carrying a hang-up's reason.
        assertThrows(IllegalArgumentException::class.java) {
            // Byte 17 holds the reason. NORMAL is valid on its own but not paired with a DECLINE.
            PrivateCallSignalMessage.decode(bytes.copyOf().also { it[17] = PrivateCallReason.NORMAL.wire.toByte() })
        }
        // A relay count on anything but an invite, and the empty call ID.
        assertThrows(IllegalArgumentException::class.java) {
            // Byte 18 holds the relay count, and any 1 on a DECLINE is refused.
            PrivateCallSignalMessage.decode(bytes.copyOf().also { it[18] = 1 })
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Keeps every byte after the call ID and replaces the ID with 16 zero bytes.
            PrivateCallSignalMessage.decode(ByteArray(16) + bytes.copyOfRange(16, bytes.size))
        }
    }
}
