package com.example.bluetoothtest

import java.util.TreeMap

/**
 * Holds the [Bmh3ReplayCache] and [Bmh3SigningBudget] for each epoch, so both persist across
 * the connections of that epoch. Requesting an epoch drops the state of every epoch older than
 * the one just before it.
 */
class Bmh3EpochGuards(
    private val replayCapacity: Int = 4096,
    private val newBudget: () -> Bmh3SigningBudget = { Bmh3SigningBudget() },
) {
    /** The state kept for one epoch. */
    class Guards(val replayCache: Bmh3ReplayCache, val budget: Bmh3SigningBudget)

    private val byEpoch = TreeMap<Long, Guards>()

    /** @return the guards for [epoch], keeping only the previous epoch besides it and newer ones. */
    @Synchronized
    fun forEpoch(epoch: Long): Guards {
        /**
         * headMap is exclusive, so requesting 10 drops 8 and older and keeps 9; a request for an
         * older epoch gets fresh, empty guards.
         */
        byEpoch.headMap(epoch - 1).clear()
        return byEpoch.getOrPut(epoch) {
            Guards(Bmh3ReplayCache(replayCapacity), newBudget())
        }
    }
}
