package com.example.bluetoothtest

/**
 * Tries each transport of a plan in order and returns the first link that opens.
 *
 * `open` must close its own partial resources before throwing: the runner never sees
 * a link on a failed attempt.
 */
internal class DualAttemptRunner<C : Any>(
    private val clockMs: () -> Long,
    private val cancelled: () -> Boolean,
    private val log: (String) -> Unit,
) {

    internal class Outcome<C : Any>(
        val link: C,
        /** The transport that produced [link]. */
        val transport: BluetoothTransportOption,
        /** Set only when the first-listed transport failed and a later one opened. */
        val fellBackFrom: BluetoothTransportOption?,
        val firstError: Throwable?,
        /** Time the first-listed transport spent failing; zero when it opened. */
        val firstPhaseMs: Long,
    ) {
        val fallback: Boolean get() = fellBackFrom != null
    }

    fun run(
        plan: List<BluetoothTransportOption>,
        open: (BluetoothTransportOption, attempt: Int) -> C,
    ): Outcome<C> {
        // A plan holds one or two distinct transports, so [BLE_L2CAP, BLE_GATT] passes while an
        // empty plan, a repeated transport or a third entry fails here before anything opens.
        require(plan.isNotEmpty() && plan.size <= MAX_ATTEMPTS && plan.toSet().size == plan.size) {
            "A plan tries each of at most $MAX_ATTEMPTS transports once"
        }
        val errors = mutableListOf<Pair<BluetoothTransportOption, Throwable>>()
        var firstPhaseMs = 0L
        for ((attempt, transport) in plan.withIndex()) {
            // The first attempt always runs; cancellation is checked only before a later one.
            if (attempt > 0 && cancelled()) break
            val startedMs = clockMs()
            try {
                val link = open(transport, attempt)
                // Since the first attempt either returns or records an error, a non-null
                // fellBackFrom is always the first-listed transport.
                return Outcome(
                    link = link,
                    transport = transport,
                    fellBackFrom = errors.firstOrNull()?.first,
                    firstError = errors.firstOrNull()?.second,
                    firstPhaseMs = firstPhaseMs,
                )
            } catch (interrupted: InterruptedException) {
                // Cancellation is not a transport failure: never race a second opening against it.
                throw interrupted
            } catch (cause: Exception) {
                // Only the first attempt's failing time is kept, so firstPhaseMs stays 0 when the
                // first transport opens.
                if (attempt == 0) firstPhaseMs = clockMs() - startedMs
                errors += transport to cause
                log(DualListeningLog.attemptFailed(transport, attempt, cause, clockMs() - startedMs))
                // A cancellation seen after a failure ends the run without trying the next
                // transport.
                if (cancelled()) break
            }
        }
        // The first attempt either returned or recorded an error, so errors is never empty here;
        // it lists failures in attempt order.
        throw DualSetupFailedException(errors)
    }

    companion object {
        const val MAX_ATTEMPTS = 2
    }
}
