/*
 * Reads the running package's name, version and SHA-256 signer fingerprints from the package
 * manager; facts() narrows this to InstalledFacts, leaving out the version name.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.pm.PackageManager

/**
 * The facts of the installed build, read from the running package:
 * name, version and signer fingerprints.
 */
data class InstalledBuild(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signersSha256: List<String>,
) {
    fun facts(): InstalledFacts = InstalledFacts(packageName, versionCode, signersSha256)

    companion object {
        // Any throwable from the lookup or fingerprinting turns the whole result into null rather
        // than a partial build; a missing version name becomes empty.
        fun read(context: Context): InstalledBuild? = runCatching {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
            InstalledBuild(
                packageName = context.packageName,
                versionName = info.versionName.orEmpty(),
                versionCode = info.longVersionCode,
                signersSha256 = info.signingInfo?.apkContentsSigners
                    ?.map { ReleaseSigner.sha256Colon(it.toByteArray()) }
                    // no signing info → no fingerprints
                    ?: emptyList(),
            )
        }.getOrNull()
    }
}
