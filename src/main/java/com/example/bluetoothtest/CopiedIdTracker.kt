package com.example.bluetoothtest

/**
 * Counts coincidences where one RDI is seen from several addresses at nearly the same time,
 * keeping state per RDI and route cost.
 */
class CopiedIdTracker(
    private val simultaneousMs: Long = SIMULTANEOUS_MS,
    private val requireOverlap: () -> Boolean = { CopiedIdOverlapRule.enabled },
    private val pcPairExempt: () -> Boolean = { CopiedIdPcPair.enabled },
) {
    private class Seen(val address: String, val firstMs: Long, var lastMs: Long, var form: AdvertTwinForm?)

    private val perKey = HashMap<String, MutableList<Seen>>()
    private val touched = HashMap<String, Long>()
    private val coincidences = HashMap<String, Int>()
    private val lastCoincidenceMs = HashMap<String, Long>()

    /** @return true once this key has counted at least [REPEATS] coincidences. */
    @Synchronized
    fun observe(
        rdiHex: String,
        address: String,
        routeCost: Int,
        nowMs: Long,
        form: AdvertTwinForm? = null,
    ): Boolean {
        /**
         * The key pairs the RDI with the route cost, so each cost is counted separately; warned
         * and forget find all of an RDI's keys by the "$rdiHex/" prefix.
         */
        val key = "$rdiHex/$routeCost"
        touched[key] = nowMs
        /**
         * Pruning runs only past MAX_KEYS and removes only keys idle longer than STALE_MS, so the
         * map can stay above the limit.
         */
        if (touched.size > MAX_KEYS) prune(nowMs)

        val seen = perKey.getOrPut(key) { mutableListOf() }
        /**
         * One sighting per address; firstMs keeps the first time that address was seen under this
         * key.
         */
        val own = seen.firstOrNull { it.address == address } ?: Seen(address, nowMs, nowMs, form).also { seen += it }
        own.lastMs = nowMs
        /**
         * A call without a form keeps the form recorded earlier.
         */
        if (form != null) own.form = form
        val overlapRequired = requireOverlap()
        val hasConcurrentPeer =
            seen.filter { nowMs - it.lastMs <= simultaneousMs }.let { recent ->
                if (pcPairExempt()) {
                    // The recent list includes this address. If only two current sightings remain
                    // and they form a legacy/extended twin, no coincidence is counted.
                    val usable = recent.filterNot { old -> superseded(old, seen) }
                    if (usable.pcTwin()) return@let false
                }
                // A peer must be another address seen within the window; with overlap required, it
                // must also have been seen after this address first appeared.
                seen.any {
                    it.address != address &&
                        nowMs - it.lastMs <= simultaneousMs &&
                        (!overlapRequired || it.lastMs > own.firstMs)
                }
            }
        if (hasConcurrentPeer) {
            val previous = lastCoincidenceMs[key]
            // Coincidences within simultaneousMs of the last counted one are merged. With 2000 ms,
            // peers at 0, 1500 and 2500 count at 0 and 2500, and 2500 reaches REPEATS.
            if (previous == null || nowMs - previous > simultaneousMs) {
                coincidences[key] = (coincidences[key] ?: 0) + 1
                lastCoincidenceMs[key] = nowMs
            }
        }
        /**
         * Stays true on later calls without a new coincidence until the key is pruned or
         * forgotten.
         */
        return (coincidences[key] ?: 0) >= REPEATS
    }

    /**
     * True when exactly two sightings form a legacy/extended pair of the same advertisement,
     * the extended one using a secondary PHY.
     */
    private fun List<Seen>.pcTwin(): Boolean {
        // Any count other than two sightings, or a sighting with no form, is never a twin.
        if (size != 2) return false
        val first = this[0].form ?: return false
        val second = this[1].form ?: return false
        return first.legacy != second.legacy &&
            (if (first.legacy) second else first).extendedSecondaryPhy &&
            first.compared == second.compared
    }

    /** True when another sighting with the same form first appeared after this one was last seen. */
    private fun superseded(old: Seen, all: List<Seen>): Boolean {
        val form = old.form ?: return false
        // Identity comparison, so the sighting is not matched against itself.
        return all.any { it !== old && it.form == form && it.firstMs > old.lastMs }
    }

    // True if any route cost recorded for this RDI reached REPEATS.
    @Synchronized
    fun warned(rdiHex: String): Boolean =
        coincidences.any { (key, count) -> key.startsWith("$rdiHex/") && count >= REPEATS }

    @Synchronized
    fun prune(nowMs: Long) {
        (touched.filterValues { nowMs - it > STALE_MS }.keys).forEach { key ->
            touched.remove(key)
            perKey.remove(key)
            coincidences.remove(key)
            lastCoincidenceMs.remove(key)
        }
    }

    /** Drops the sightings and coincidences recorded for the given RDI. */
    @Synchronized
    fun forget(rdiHex: String) {
        val prefix = "$rdiHex/"
        perKey.keys.removeAll { it.startsWith(prefix) }
        coincidences.keys.removeAll { it.startsWith(prefix) }
        lastCoincidenceMs.keys.removeAll { it.startsWith(prefix) }
    }

    companion object {
        /** Sightings closer together than this count as simultaneous. */
        const val SIMULTANEOUS_MS = 2_000L
        /** Distinct coincidences needed before the evidence is treated as a pattern. */
        const val REPEATS = 2
        const val STALE_MS = 20 * 60_000L
        const val MAX_KEYS = 512
    }
}
