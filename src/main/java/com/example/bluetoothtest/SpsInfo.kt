package com.example.bluetoothtest

/**
 * A parsed Sequence Parameter Set: coded geometry before the conformance
 * cropping window is subtracted and visible geometry after it.
 */
class SpsInfo(
    val id: Int,
    val vpsId: Int,
    val codedWidth: Int,
    val codedHeight: Int,
    val visibleWidth: Int,
    val visibleHeight: Int,
    /** Unusual signalled fields as name and value pairs. */
    val unusual: List<Pair<String, Long>>,
)
