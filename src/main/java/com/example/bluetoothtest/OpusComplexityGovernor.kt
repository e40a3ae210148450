package com.example.bluetoothtest

/**
 * Steps the Opus complexity down the ladder when the average encode time over a
 * window exceeds the given fraction of the frame budget.
 */
class OpusComplexityGovernor(
    private val frameBudgetNs: Long,
    private val windowFrames: Int = WINDOW_FRAMES,
    private val highFraction: Double = HIGH_FRACTION,
    private val ladder: List<Int> = LADDER,
) {
    private var frames = 0
    private var totalNs = 0L
    private var index = 0

    val complexity: Int get() = ladder[index]

    /**
     * Returns the new complexity only when it steps down, otherwise null.
     */
    fun onFrame(encodeNs: Long): Int? {
        frames++
        totalNs += encodeNs
        if (frames < windowFrames) return null
        // Counters reset after every window, so each window is judged on its own frames.
        val averageNs = totalNs / frames
        frames = 0
        totalNs = 0L
        // With a 20_000_000 ns budget the threshold is 5_000_000 ns. Complexity only moves down
        // the ladder and stops at the last rung.
        if (averageNs > frameBudgetNs * highFraction && index < ladder.lastIndex) {
            index++
            return ladder[index]
        }
        return null
    }

    companion object {
        const val WINDOW_FRAMES = 100
        const val HIGH_FRACTION = 0.25
        val LADDER = listOf(10, 8, 5)
    }
}
