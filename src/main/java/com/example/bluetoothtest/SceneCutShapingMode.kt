package com.example.bluetoothtest

/**
 * Experimental scene cut shaping mode.
 *
 * OFF disables shaping; the other modes lower the bit rate for a detected cut —
 * see [SceneCutShaper].
 */
enum class SceneCutShapingMode(val debugValue: Int, val label: String) {
    /** No shaping. */
    OFF(0, "off"),

    /** Request a sync frame at the cut alongside the bit rate drop. */
    SYNC(1, "sync"),

    /** Bit rate shaping alone. */
    TARGET(2, "target");

    /**
     * A stale or unknown persisted value turns shaping off rather than failing.
     */
    companion object {
        /** Resolve a persisted debug value; unknown values read as OFF. */
        fun fromDebugValue(value: Int): SceneCutShapingMode =
            entries.firstOrNull { it.debugValue == value } ?: OFF
    }
}
