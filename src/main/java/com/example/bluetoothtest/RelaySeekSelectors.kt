package com.example.bluetoothtest

/**
 * The boundary-window code selection: the primary epoch's id and, when the
 * local estimate is close to an epoch boundary, the id of the neighbouring
 * epoch on that side of the boundary.
 *
 * Pure and clock-parametrised.
 */
object RelaySeekSelectors {
    /**
     * The boundary margin: 120/900 of the epoch length, converted from
     * seconds to milliseconds.
     */
    fun boundaryWindowMs(epochSeconds: Long): Long = epochSeconds * 1000 * 120 / 900

    enum class Kind { PRIMARY, NEIGHBOUR }

    class Window(
        val centreEpoch: Long,
        val stale: Boolean,
        val ids: Map<Long, ByteArray>,
    )

    class Selector(val epoch: Long, val rdi: ByteArray, val kind: Kind)

    /**
     * @param window the ids known per epoch
     * @param directEpoch the epoch to prefer when the window carries it
     * @param msUntilBoundary from the local estimate; msSinceBoundary likewise
     */
    fun selectors(
        window: Window,
        directEpoch: Long?,
        msUntilBoundary: Long,
        msSinceBoundary: Long,
        epochSeconds: Long,
    ): List<Selector> {
        // A direct epoch this window no longer carries falls back
        // to the estimate's centre rather than selecting nothing.
        val centre = if (directEpoch != null && window.ids.containsKey(directEpoch)) {
            directEpoch
        } else {
            window.centreEpoch
        }
        /**
         * No id for the centre epoch yields no selectors, even when a neighbour's id is known.
         */
        val centreRdi = window.ids[centre] ?: return emptyList()
        val out = mutableListOf(Selector(centre, centreRdi, Kind.PRIMARY))
        // A stale window gets no neighbour.
        if (window.stale) return out
        /**
         * With 900 s epochs the margin is 120000 ms, and with 600 s epochs 80000 ms; multiplying
         * before dividing keeps the fraction from truncating early.
         */
        val boundaryWindowMs = boundaryWindowMs(epochSeconds)
        val neighbour = when {
            // Being as close or closer to the next boundary selects the next epoch, so a tie goes
            // forward.
            msUntilBoundary <= msSinceBoundary && msUntilBoundary <= boundaryWindowMs ->
                centre + 1
            msSinceBoundary < msUntilBoundary && msSinceBoundary <= boundaryWindowMs ->
                centre - 1
            else -> null
        }
        /**
         * The neighbour is added only when the window carries its id.
         */
        neighbour?.let { epoch ->
            window.ids[epoch]?.let { out.add(Selector(epoch, it, Kind.NEIGHBOUR)) }
        }
        return out
    }
}
