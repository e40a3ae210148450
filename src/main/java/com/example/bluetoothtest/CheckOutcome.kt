package com.example.bluetoothtest

/**
 * Every way "check for updates" can end, as one type so the caller always gets a result
 * instead of a throw.
 */
sealed class CheckOutcome {

    /**
     * A release with a file for this phone. [sums] is the published checksum list, or null when
     * the release ships without one.
     */
    data class Available(
        val release: LatestRelease,
        val apk: ReleaseAsset,
        val sums: ReleaseAsset?,
    ) : CheckOutcome() {
        /** True when the APK asset carries no SHA-256 of its own, so the checksum list is needed. */
        val needsSums: Boolean get() = apk.sha256 == null
    }

    /** The newest release has no file that suits this phone. */
    data class NoFileForThisPhone(val release: LatestRelease) : CheckOutcome()

    /** The release data could not be used; [detail] describes why. */
    data class Unusable(val detail: String) : CheckOutcome()

    /** Nothing newer than [tag]. */
    data class UpToDate(val tag: String) : CheckOutcome()
}
