package com.example.bluetoothtest

/**
 * Default values of the naming flags.
 */
object NamingFeatureDefaults {
    /**
     * Each value matches the nightlyDefault of the same-named spec in NamingFeatures.
     */
    const val GENERATED_NAMES = true
    /** Titles on accessory pages. */
    const val TITLE_PAGES = true
    const val NAMES_BEFORE_ANSWER = false
    const val BVMID2 = true
    const val BVMID1_COMPAT = false
    /** Visible-by-name; off by default. */
    const val VISIBLE_BY_NAME = false
}
