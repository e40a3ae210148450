/*
 * Bundles a release's tag, parsed version, display name, page URL and assets.
 */
package com.example.bluetoothtest

data class LatestRelease(
    val tag: String,
    val version: ReleaseVersion,
    val versionName: String,
    val pageUrl: String,
    val assets: List<ReleaseAsset>,
)
