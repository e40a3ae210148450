/*
 * Holds at most one component that is allocated in the background, so that a later request can
 * reuse it if its name matches. prepare runs allocate through runAsync and stores the result under
 * a lock, unless take or close has already settled the holder; in that case the result is released
 * and logged as late. take and close both settle the holder and empty the slot, and errors from
 * release are swallowed.
 */
package com.example.bluetoothtest

class PreparedDecoderComponent<C>(
    private val runAsync: (Runnable) -> Unit,
    private val allocate: () -> Pair<String, C>?,
    private val release: (C) -> Unit,
    private val log: (String) -> Unit,
) {
    private var component: C? = null
    private var name: String? = null
    /**
     * Once take or close sets this, any allocation that finishes afterwards is released instead of
     * kept.
     */
    private var settled = false

    fun prepare() {
        runAsync(Runnable {
            val allocated = try {
                allocate()
            } catch (_: Throwable) {
                null
            }
            // The keep decision and the store happen under one lock, so a concurrent take or close
            // either sees the stored component or makes this path release it.
            val keep = synchronized(this) {
                if (settled || allocated == null) {
                    false
                } else {
                    name = allocated.first
                    component = allocated.second
                    true
                }
            }
            if (allocated != null && !keep) {
                try {
                    release(allocated.second)
                } catch (_: Throwable) {
                }
                log("BENCHMARK call_prewarm_decoder: event=unused | decoder=${allocated.first} | reason=late")
            } else if (allocated != null) {
                log("BENCHMARK call_prewarm_decoder: event=allocated | decoder=${allocated.first}")
            }
        })
    }

    fun take(wanted: String): C? {
        // The slot is emptied whether or not the names match, so a second take returns null.
        val (heldName, held) = synchronized(this) {
            settled = true
            val pair = name to component
            name = null
            component = null
            pair
        }
        if (held == null) return null
        // The match ignores case: a held "H264" satisfies wanted "h264". Any other name is
        // released and null is returned.
        if (!heldName.equals(wanted, ignoreCase = true)) {
            try {
                release(held)
            } catch (_: Throwable) {
            }
            log(
                "BENCHMARK call_prewarm_decoder: event=unused | decoder=$heldName | " +
                    "wanted=$wanted | reason=other_decoder",
            )
            return null
        }
        log("BENCHMARK call_prewarm_decoder: event=used | decoder=$heldName")
        return held
    }

    fun close() {
        val held = synchronized(this) {
            settled = true
            val held = component
            component = null
            name = null
            held
        }
        // Nothing is logged when the slot was already empty.
        if (held != null) {
            try {
                release(held)
            } catch (_: Throwable) {
            }
            log("BENCHMARK call_prewarm_decoder: event=unused | reason=closed")
        }
    }
}
