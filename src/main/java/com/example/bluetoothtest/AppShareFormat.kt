package com.example.bluetoothtest

/** Formats the app package can be shared in, with their MIME type and file extension. */
enum class AppShareFormat(
    val mimeType: String,
    val extension: String,
) {
    APK("application/vnd.android.package-archive", ".apk"),
    /**
     * Sent as a zip; shareText asks the recipient to rename it to .apk.
     */
    ZIP_RENAMED("application/zip", ".apk.zip"),
}
