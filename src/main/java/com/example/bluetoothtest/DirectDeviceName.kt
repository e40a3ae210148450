package com.example.bluetoothtest

/**
 * Our own Wi-Fi Direct DEVICE NAME, asked of the platform through a [P2pPort] and cached
 * in memory for a while.
 */
class DirectDeviceName(
    private val canRead: () -> Boolean,
    private val openPort: () -> P2pPort,
    private val scheduler: DirectGroup.Scheduler,
    private val clock: () -> Long,
) {
    /** The last name we got from the platform. */
    @Volatile
    var cached: String? = null
        private set

    private var cachedAt = 0L

    /**
     * Ask the platform for our own name on the scheduler, then hand it to [then] exactly once.
     *
     * A fresh cached name is handed over without asking. Null when the name cannot be read or
     * the port does not open; if the platform does not answer in time, the cached name is
     * handed over instead.
     */
    fun refresh(then: (String?) -> Unit) {
        scheduler.post(0L) {
            val current = cached
            // Cache-first: a name fetched recently is handed over without asking again.
            if (current != null && clock() - cachedAt < CACHE_MS) { then(current); return@post }
            if (!canRead()) { then(null); return@post }
            val port = openPort()
            if (!port.open { }) {
                then(null); return@post
            }
            // The flag makes answer act once, even if both the platform callback and the deadline
            // fire.
            val answered = booleanArrayOf(false)
            var deadline: DirectGroup.Cancelable? = null
            // The deadline is posted before the request, so a callback that answers at once still
            // finds it to cancel. On timeout it hands over whatever is cached then, which may be
            // null or older than CACHE_MS.
            deadline = scheduler.post(TIMEOUT_MS) { answer(answered, deadline, port, { then(cached) }, null) }
            port.requestDeviceName { answer(answered, deadline, port, then, it) }
        }
    }

    /** The single exit, whichever of the callback and the deadline finishes first: cancels
     *  the deadline, closes the channel and caches a non-blank name. */
    private fun answer(
        answered: BooleanArray,
        deadline: DirectGroup.Cancelable?,
        port: P2pPort,
        then: (String?) -> Unit,
        name: String?,
    ) {
        if (answered[0]) return
        answered[0] = true
        deadline?.cancel()
        port.closeChannel()
        // A blank name is treated as no name: it is passed on as null and never overwrites the
        // cache.
        val got = name?.takeIf { it.isNotBlank() }
        if (got != null) { cached = got; cachedAt = clock() }
        then(got)
    }

    private companion object {
        /** How long the platform has to answer before the cached name is used. */
        const val TIMEOUT_MS = 3_000L

        /** How long a fetched name is handed over without asking again. */
        const val CACHE_MS = 10L * 60L * 1000L
    }
}
