package com.example.bluetoothtest

/**
 * A pure-data recipe for a system-settings hand-off intent — host-testable, no
 * Android classes.
 */
data class SettingsIntentSpec(
    /** Log label. */
    val label: String,
    /** Intent action to use if not null. */
    val action: String? = null,
    /** The pair (package, className) of the explicit component. */
    val packageName: String? = null,
    val className: String? = null,
    /** Whether to add a `package:` data Uri. */
    val withPackageUri: Boolean = false,
    /** Int extras to add. */
    val intExtras: Map<String, Int> = emptyMap(),
    /** If not null, the package the intent is restricted to. */
    val targetPackage: String? = null,
)
