package com.example.bluetoothtest

/**
 * Produces presence actions and enqueues their consumer under one lock, so consumers are
 * handed to the executor in the order the actions were produced.
 */
class OrderedPresenceDispatch(
    private val execute: (Runnable) -> Unit,
) {
    private val lock = Any()

    fun dispatch(
        produce: () -> List<PresenceSession.Action>,
        runIfEmpty: Boolean,
        consume: (List<PresenceSession.Action>) -> Unit,
    ) {
        // Producing and enqueueing under one lock stops a later dispatch from being enqueued ahead
        // of an earlier one.
        synchronized(lock) {
            val actions = produce()
            // runIfEmpty lets consume still run with an empty list.
            if (actions.isNotEmpty() || runIfEmpty) {
                execute(Runnable { consume(actions) })
            }
        }
    }
}
