/*
 * Identity, signing and platform facts about an APK. Optional fields default to empty and minSdk
 * to 1.
 */
package com.example.bluetoothtest

data class ApkFacts(
    val packageName: String,
    val versionCode: Long,
    val signersSha256: List<String>,
    val multipleSigners: Boolean,
    val lineageSha256: List<String> = emptyList(),
    val minSdk: Int = 1,
    val nativeAbis: Set<String> = emptySet(),
)
