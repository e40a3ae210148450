@file:JvmName("ReceiverStreamForwarderKt")

package com.example.bluetoothtest

/**
 * running and audioExempt are rechecked at least every 5 ms of sleep.
 */
private const val PACE_SLICE_NS = 5_000_000L

/**
 * Lead cap applied to a relay's pacing while enabled and the child is late.
 */
const val RELAY_PACE_LEAD_CAP_NS = 250_000_000L

internal fun relayChildSetupPhyDecision(
    guardOn: Boolean,
    attemptPhy: BlePhyPreference,
    hopAuthenticated: Boolean,
    keepOnEstablishment: Boolean = false,
    reachedConnection: Boolean = true,
): RelayChildSetupPhy =
    when {
        // A guard that is off, an authenticated hop, or an attempt other than 2M leaves the PHY
        // alone before establishment is considered.
        !guardOn || hopAuthenticated || attemptPhy != BlePhyPreference.TWO_M ->
            RelayChildSetupPhy.UNCHANGED

        // 2M is kept only while establishment has not yet reached a connection.
        keepOnEstablishment && !reachedConnection -> RelayChildSetupPhy.KEEP_2M_ESTABLISHMENT
        else -> RelayChildSetupPhy.PIN_1M
    }

/**
 * This is true only for PIN_1M; UNCHANGED and KEEP_2M_ESTABLISHMENT both give false.
 */
internal fun relayChildSetupRetriesOn1M(
    guardOn: Boolean,
    attemptPhy: BlePhyPreference,
    hopAuthenticated: Boolean,
    keepOnEstablishment: Boolean = false,
    reachedConnection: Boolean = true,
): Boolean =
    relayChildSetupPhyDecision(
        guardOn, attemptPhy, hopAuthenticated, keepOnEstablishment, reachedConnection,
    ) == RelayChildSetupPhy.PIN_1M

/** Lead cap in nanoseconds, or zero when disabled or the child is not late. */
fun relayLeadCapNs(enabled: Boolean, childLate: Boolean): Long =
    if (enabled && childLate) RELAY_PACE_LEAD_CAP_NS else 0L

/**
 * Waits for link credit in slices of at most [PACE_SLICE_NS] while [running] holds.
 *
 * @return the time slept and the wait still owed: zero once credit is available or the wait stops, the remaining wait when [audioExempt] ends it early.
 */
fun awaitLinkCredit(
    pacer: LinkPacer,
    audioExempt: () -> Boolean,
    running: () -> Boolean,
    sleepNs: (Long) -> Unit = { ns ->
        Thread.sleep(ns / 1_000_000L, (ns % 1_000_000L).toInt())
    },
): LinkCreditWait {
    var waitedNs = 0L
    while (running()) {
        // The owed wait is re-read every slice, since credit can arrive sooner than first
        // reported.
        val remainingNs = pacer.waitNs()
        if (remainingNs <= 0L) return LinkCreditWait(waitedNs, 0L)
        // Exempt audio returns at once with the wait it still owes.
        if (audioExempt()) return LinkCreditWait(waitedNs, remainingNs)
        // A 12 ms wait sleeps about 5, 5 and then 2 ms; the default sleep splits 5,000,000 ns into
        // 5 ms and 0 ns.
        val sliceNs = minOf(remainingNs, PACE_SLICE_NS)
        sleepNs(sliceNs)
        // This counts the requested slice, not a measured sleep time.
        waitedNs += sliceNs
    }

    // A stopped wait owes nothing; only the slept time is reported.
    return LinkCreditWait(waitedNs, 0L)
}
