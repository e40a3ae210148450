package com.example.bluetoothtest

/** Outcome of preparing an app-share copy. */
sealed class AppShareResult {
    /** Not shareable, with the reason to show the user. [info] may be null. */
    data class Refused(val reason: String, val info: AppApkInfo?) : AppShareResult()

    /** The share went ahead for [info] under [fileName]. */
    data class Started(val info: AppApkInfo, val fileName: String) : AppShareResult()

    /**
     * A failure rather than a refusal; unlike Refused it carries no AppApkInfo.
     */
    data class Failed(val reason: String) : AppShareResult()
}
