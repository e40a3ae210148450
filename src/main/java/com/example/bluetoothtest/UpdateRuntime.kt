package com.example.bluetoothtest

import android.content.Intent
import java.net.URI

/**
 * The runtime seam through which the app reads the installed build and decides
 * where updates come from.
 *
 * Debug builds let a test override each of these through intent extras. Every
 * override is gated on `BuildConfig.DEBUG`, so a release build keeps none of them.
 */
object UpdateRuntime {

    /** An override of the installed release and of key presence, for tests. */
    @Volatile
    var debugRelease: Int? = null
        set(value) {
            // Assigning in a release build stores null, so a stray assignment cannot leave an
            // override behind.
            field = if (BuildConfig.DEBUG) value else null
        }

    /**
     * Read only while debugRelease is set; on its own it changes nothing.
     */
    @Volatile
    var debugReleaseKey: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Lets a test pin the installed build's own signers. */
    @Volatile
    var debugPinOwnSigner: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** A URL served *instead of* the real release source. */
    @Volatile
    var debugLatestUrl: String? = null
        set(value) {
            field = if (BuildConfig.DEBUG) value else null
        }

    /**
     * Reads the test overrides from the launching intent. A release build reads
     * none of them.
     */
    fun readDebugExtras(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val release = intent.getIntExtra(UpdateSettings.EXTRA_DEBUG_RELEASE_NUMBER, 0)
        // Values outside 1..32767, including the 0 a missing extra yields, clear the override
        // instead of keeping an earlier one.
        debugRelease = release.takeIf { it in 1..32767 }
        debugReleaseKey = intent.getBooleanExtra(UpdateSettings.EXTRA_DEBUG_RELEASE_KEY, false)
        debugPinOwnSigner = intent.getBooleanExtra(UpdateSettings.EXTRA_DEBUG_PIN_OWN_SIGNER, false)
        debugLatestUrl = intent.getStringExtra(UpdateSettings.EXTRA_DEBUG_LATEST_URL)
    }

    /**
     * 0 when the version code yields no release number.
     */
    fun release(build: InstalledBuild): Int =
        debugRelease ?: ReleaseNumber.fromVersionCode(build.versionCode) ?: 0

    /**
     * While a release is pretended, key presence comes from debugReleaseKey alone, never from the
     * real signers.
     */
    fun hasReleaseKey(build: InstalledBuild): Boolean =
        debugRelease?.let { debugReleaseKey } ?: ReleaseSigner.isPinnedSingleSigner(build.signersSha256)

    fun pinned(build: InstalledBuild): Set<String> =
        if (debugPinOwnSigner && BuildConfig.DEBUG) build.signersSha256.toSet() else ReleaseSigner.PINNED

    /** Whether the online check may be offered right now; this build never offers it. */
    fun onlineCheckOffered(build: InstalledBuild): Boolean =
        false

    fun source(): UpdateSource {
        val override = debugLatestUrl ?: return UpdateSource.GITHUB
        // The tests' server serves assets from the same root it answers latest on.
        val root = override.substringBeforeLast('/', override) + "/"
        // An unparseable override yields an empty host entry.
        val host = runCatching { URI(override).host }.getOrNull().orEmpty()
        return UpdateSource(
            latestUrl = override,
            assetUrlPrefix = root,
            pageUrlPrefix = root,
            releasesPage = root,
            redirectHosts = listOf(host),
            allowCleartext = override.startsWith("http://"),
        )
    }
}
