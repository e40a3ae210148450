package com.example.bluetoothtest

/**
 * Admission gate for Wi-Fi Aware responders.
 *
 * 1. [reserved] records a responder with its NDP owner.
 * 2. [accepted] arms a fixed deadline; when it expires the NDP owner is
 *    released and the close callback runs.
 * 3. [admitted] or [closed] drop the entry and its deadline.
 */
class NativeAdmission(
    private val scheduler: WifiScheduler,
    private val release: (ndpOwner: String) -> Unit,
) {
    /**
     * Insertion order makes takeFirst return the oldest entry. Re-putting an existing key keeps
     * its place.
     */
    private val entries = LinkedHashMap<Long, Entry>()

    /** Records a reserved responder. */
    fun reserved(linkGen: Long, ndpOwner: String, end: () -> Unit) {
        synchronized(this) {
            // Reserving the same linkGen again replaces the entry, dropping any onDeadline set by
            // accepted.
            entries[linkGen] = Entry(linkGen, ndpOwner, end)
        }
    }

    /** Arms the accept deadline; on expiry releases the owner and runs [close]. */
    fun accepted(linkGen: Long, ndpOwner: String, close: () -> Unit) {
        val entry = synchronized(this) {
            val existing = entries[linkGen]
                ?: Entry(linkGen, ndpOwner, close).also { entries[linkGen] = it }
            existing.onDeadline = close
            existing
        }
        // The tag depends only on linkGen, so accepting again restarts the 10-second deadline
        // instead of adding a second one.
        scheduler.cancel(entry.tag)
        scheduler.postDelayed(entry.tag, ACCEPT_TIMEOUT_MS) { onDeadline(linkGen) }
    }

    /** Admission done; drops the entry and its deadline. */
    fun admitted(linkGen: Long) {
        val entry = take(linkGen) ?: return
        scheduler.cancel(entry.tag)
    }

    fun closed(linkGen: Long) {
        val entry = take(linkGen) ?: return
        scheduler.cancel(entry.tag)
    }

    /**
     * Ends the oldest pending entry on the Wi-Fi thread: releases its owner and
     * runs its end callback. Returns false when nothing is pending.
     */
    fun preemptPending(): Boolean {
        val entry = takeFirst() ?: return false
        // The entry is already removed, so a deadline firing meanwhile finds nothing and does
        // nothing.
        if (scheduler.isWifiThread()) finish(entry) else scheduler.post { finish(entry) }
        return true
    }

    @Synchronized
    fun pending(): Int = entries.size

    private fun onDeadline(linkGen: Long) {
        // Removal happens under the lock, so whichever of deadline, admitted, closed or preempt
        // takes the entry first wins. The others do nothing.
        val entry = take(linkGen) ?: return
        release(entry.ndpOwner)
        (entry.onDeadline ?: entry.end)()
    }

    private fun finish(entry: Entry) {
        scheduler.cancel(entry.tag)
        // If a new entry for the same linkGen was recorded before this posted call ran, it is
        // dropped as well.
        take(entry.linkGen)?.let { scheduler.cancel(it.tag) }
        release(entry.ndpOwner)
        entry.end()
    }

    @Synchronized
    private fun take(linkGen: Long): Entry? = entries.remove(linkGen)

    @Synchronized
    private fun takeFirst(): Entry? {
        val key = entries.keys.firstOrNull() ?: return null
        return entries.remove(key)
    }

    private class Entry(
        val linkGen: Long,
        val ndpOwner: String,
        val end: () -> Unit,
    ) {
        var onDeadline: (() -> Unit)? = null
        val tag = "a8-admit-$linkGen"
    }

    private companion object {
        const val ACCEPT_TIMEOUT_MS = 10_000L
    }
}
