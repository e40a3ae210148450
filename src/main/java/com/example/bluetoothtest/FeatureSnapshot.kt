package com.example.bluetoothtest

/**
 * Resolved feature values for one render, as built by
 * [FeatureCatalog.resolveAll].
 */
class FeatureSnapshot internal constructor(private val values: Map<String, Boolean>) {
    /**
     * An id missing from the map reads as off.
     */
    fun isOn(id: String): Boolean = values[id] == true
    fun isOn(spec: FeatureSpec): Boolean = isOn(spec.id)

    /** One-line rendering of all values, e.g. "id=on | other=off". */
    fun label(): String = values.entries.joinToString(" | ") { (id, on) -> "$id=${if (on) "on" else "off"}" }

    /**
     * Map equality ignores entry order.
     */
    override fun equals(other: Any?): Boolean = other is FeatureSnapshot && other.values == values
    override fun hashCode(): Int = values.hashCode()

    companion object {
        // Every feature reads off here.
        val EMPTY = FeatureSnapshot(emptyMap())
    }
}
