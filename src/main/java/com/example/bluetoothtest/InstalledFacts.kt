package com.example.bluetoothtest

/** Facts about an installed package. */
data class InstalledFacts(
    val packageName: String,
    val versionCode: Long,
    val signersSha256: List<String>,
    val sdkInt: Int = Int.MAX_VALUE,
    val supportedAbis: Set<String> = emptySet(),
)
