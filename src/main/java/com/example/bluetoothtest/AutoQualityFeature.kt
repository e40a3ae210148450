package com.example.bluetoothtest

/** Feature switch for the automatic output-quality ladder. */
object AutoQualityFeature {
    val spec = FeatureSpec(
        "auto_ladder", null, false, EXTRA,
        group = "viewer", extraInAnyDebugLaunch = true,
    )
    const val EXTRA = "test_auto_ladder"
    const val CLASS_EXTRA = "test_auto_ladder_class"
    @Volatile var enabled = false
    /** Test-only encoder-class override (null = no override). */
    @Volatile internal var encoderClassOverride: AutoEncoderClass? = null

    /**
     * Case-insensitive, so "weak" gives WEAK. Null or unknown text gives null, meaning no
     * override.
     */
    internal fun parseClass(value: String?): AutoEncoderClass? =
        AutoEncoderClass.entries.firstOrNull { it.name.equals(value, true) }
}
