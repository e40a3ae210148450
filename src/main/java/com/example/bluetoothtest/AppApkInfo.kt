/*
 * Version, size, hash and signing details of an app APK. shareable is true only when refusal is
 * null.
 */
package com.example.bluetoothtest

data class AppApkInfo(
    val versionName: String,
    val versionCode: Long,
    val debugBuild: Boolean,
    val sizeBytes: Long,
    val apkSha256: String,
    val signingCertSha256: List<String>,
    val matchesPublishedReleaseKey: Boolean,
    val splitCount: Int,
    /** Non-null = not shareable, with the reason. */
    val refusal: String?,
) { val shareable: Boolean get() = refusal == null }
