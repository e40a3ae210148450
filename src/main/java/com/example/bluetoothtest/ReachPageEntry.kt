package com.example.bluetoothtest

/**
 * One reachable prefix in a reach page: the target, its cost, its age in
 * 2-second units and the two-byte [via] hop.
 */
class ReachPageEntry(
    val target: ByteArray,
    val cost: Int,
    val ageUnits: Int,
    val via: ByteArray
) {
    /**
     * These ranges let the codec pack cost and age into one byte without overlap.
     */
    init {
        require(target.size == 6) { "Reach target prefix" }
        require(cost in 1..ReachPageCodec.MAX_COST) { "Reach cost" }
        require(ageUnits in 0..ReachPageCodec.MAX_AGE_UNITS) { "Reach age" }
        require(via.size == ReachPageCodec.VIA_BYTES) { "Reach via" }
    }

    /**
     * 31 units gives 62000 ms.
     */
    val ageMs: Long get() = ageUnits * ReachPageCodec.AGE_UNIT_MS

    override fun equals(other: Any?): Boolean =
        other is ReachPageEntry &&
            cost == other.cost &&
            ageUnits == other.ageUnits &&
            target.contentEquals(other.target) &&
            via.contentEquals(other.via)

    /**
     * via is left out of the hash; entries equal under equals still hash alike.
     */
    override fun hashCode(): Int =
        ((target.contentHashCode() * 31 + cost) * 31 + ageUnits)
}
