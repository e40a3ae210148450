package com.example.bluetoothtest

/**
 * One file of a release: its [name], [size] in bytes, download [url], and the SHA-256 the
 * release data gives for it (lowercase hex), or null when it gives none.
 */
data class ReleaseAsset(
    val name: String,
    val size: Long,
    val url: String,
    val sha256: String?,
)
