package com.example.bluetoothtest

/**
 * The Bluetooth stack generation a device runs, derived from its SDK level by
 * [deriveStackLineage].
 *
 * Lineages fall into two families: the legacy stack (Android 10-12L, Gabeldorsche at most
 * optional) and the Gabeldorsche stack (Android 13 on). The first lineage of each family is the
 * family's [umbrella], so a matcher naming it [covers] every lineage of that family.
 */
enum class BluetoothStackLineage {
    LEGACY_29_30,
    LEGACY_GD_OPTIONAL_31_32,
    GD_CORE_33,
    GD_FLAGGED_34,
    ACONFIG_35_PLUS;

    /** The first lineage of this lineage's family. */
    val umbrella: BluetoothStackLineage
        get() = if (ordinal < GD_CORE_33.ordinal) LEGACY_29_30 else GD_CORE_33

    /** True when [other] is this lineage, or this lineage is the umbrella of [other]. */
    fun covers(other: BluetoothStackLineage): Boolean = other == this || other.umbrella == this
}
