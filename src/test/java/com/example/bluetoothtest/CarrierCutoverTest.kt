package com.example.bluetoothtest

import com.example.bluetoothtest.CarrierCutover.Action
import com.example.bluetoothtest.CarrierCutover.Wire
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hand-over of a record stream from the Bluetooth carrier (OLD) to a Wi-Fi carrier and back. */
class CarrierCutoverTest {
    private val sender = CarrierCutover()
    private val receiver = CarrierCutover()
    private val delivered = ArrayList<Long>()
    private val arrivals = ArrayList<Action>()

    /** Carries the sender's writes to the receiver; writes on [lateCarrier] are kept back and returned. */
    private fun send(actions: List<Action>, now: Long, lateCarrier: Int? = null): List<Pair<Int, Wire>> {
        val kept = ArrayList<Pair<Int, Wire>>()
        for (a in actions.filterIsInstance<Action.Write>()) {
            if (a.carrier == lateCarrier) kept += a.carrier to a.wire else arrive(a.carrier, a.wire, now)
        }
        return kept
    }

    private fun arrive(carrier: Int, wire: Wire, now: Long) {
        val out = receiver.onArrive(carrier, wire, now)
        arrivals += out
        out.filterIsInstance<Action.Deliver>().forEach { delivered += it.rec.seq }
    }

    private fun rec(seq: Long) = CarrierCutover.Rec(seq, 100, seq.toInt())

    @Test
    fun switchToWifiDeliversEveryRecordOnceAndInOrder() {
        receiver.onCarrierUp(1, 0)
        send(sender.onCallActive(0), 0)
        send(sender.onSealed(rec(1), 10), 10)
        // No switch before the call has been active for three seconds.
        assertTrue(send(sender.onCarrierUp(1, 100), 100).isEmpty())
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        send(sender.onSealed(rec(2), 200), 200)
        // The switch marker waits behind the Bluetooth queue, so the first Wi-Fi record overtakes it.
        val marker = send(sender.onTick(3_000), 3_000, lateCarrier = CarrierCutover.OLD)
        assertEquals(1, sender.sendOn)
        send(sender.onSealed(rec(3), 3_010), 3_010)
        assertEquals(listOf(1L, 2L), delivered)
        assertEquals(1, receiver.heldCount)
        marker.forEach { (carrier, wire) -> arrive(carrier, wire, 3_020) }
        send(sender.onSealed(rec(4), 3_030), 3_030)
        assertEquals(listOf(1L, 2L, 3L, 4L), delivered)
        // A late Bluetooth record past the boundary is fenced off, not delivered twice.
        arrive(CarrierCutover.OLD, Wire.Content(rec(5)), 3_040)
        assertTrue(arrivals.any { it is Action.Drop && it.reason == CarrierCutover.DropReason.FENCED })
    }

    @Test
    fun losingWifiFallsBackToBluetoothAndCoolsDownBeforeTheNextSwitch() {
        sender.onCallActive(0)
        sender.onCarrierUp(1, 0)
        sender.onTick(3_000)
        assertEquals(1, sender.sendOn)
        val fallback = sender.onCarrierDied(1, 4_000)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        assertEquals(1, sender.fallbackCount)
        val resume = fallback.filterIsInstance<Action.Write>().single().wire as Wire.Resume
        assertEquals(CarrierCutover.OLD, fallback.filterIsInstance<Action.Write>().single().carrier)
        assertEquals(1, resume.carrier)
        assertTrue(Action.ForceLocalKeyframe in fallback)
        // A new Wi-Fi carrier is not taken during the 30 s cooldown, and is taken after it.
        sender.onCarrierUp(2, 5_000)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        sender.onTick(33_999)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        sender.onTick(34_000)
        assertEquals(2, sender.sendOn)
        // After the second fallback the budget is spent: no further switch.
        sender.onCarrierDied(2, 35_000)
        sender.onCarrierUp(3, 70_000)
        sender.onTick(100_000)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
    }

    @Test
    fun losingTheWifiCarrierInUseAfterASecondCameUpFallsBackToBluetooth() {
        sender.onCallActive(0)
        sender.onCarrierUp(1, 0)
        sender.onTick(3_000)
        assertEquals(1, sender.sendOn)
        sender.onCarrierPending(2, 3_500)
        sender.onCarrierUp(2, 4_000)
        val fallback = sender.onCarrierDied(1, 5_000)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        val write = fallback.filterIsInstance<Action.Write>().single()
        assertEquals(CarrierCutover.OLD, write.carrier)
        assertEquals(1, (write.wire as Wire.Resume).carrier)
        // Records go on Bluetooth, not on the dead carrier; the second one is taken after the cooldown.
        assertEquals(CarrierCutover.OLD, sender.onSealed(rec(1), 5_010).filterIsInstance<Action.Write>().single().carrier)
        sender.onTick(35_000)
        assertEquals(2, sender.sendOn)
    }

    @Test
    fun switchOffWithAStaleStandbyWaitsThenFallsBackWithoutSpendingTheBudget() {
        sender.onCallActive(0)
        sender.onCarrierUp(1, 0)
        sender.onTick(3_000)
        sender.onStandbyFreshness(false, 3_500)
        // Bluetooth is stale: the Wi-Fi carrier is kept until the standby is fresh again.
        assertTrue(sender.onSwitchOff(4_000).none { it is Action.CloseCarrier })
        assertEquals(1, sender.sendOn)
        val done = sender.onStandbyFreshness(true, 5_000)
        assertEquals(CarrierCutover.CloseReason.SWITCH_OFF, done.filterIsInstance<Action.CloseCarrier>().single().reason)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
        assertEquals(0, sender.fallbackCount)
        // After a switch-off no new Wi-Fi carrier is taken up.
        sender.onCarrierUp(2, 40_000)
        sender.onTick(40_000)
        assertEquals(CarrierCutover.OLD, sender.sendOn)
    }
}
