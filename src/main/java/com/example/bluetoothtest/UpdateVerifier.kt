package com.example.bluetoothtest

import java.security.MessageDigest

/** The rules an update candidate must pass.  Pure, so the whole
 *  refusal list is checked without Android or a device.
 *
 *  The accepted upgrade is: the same package name, a single signer
 *  (pinned when [verify] is asked to require it), the installed
 *  signer or a lineage rotating away from it, a newer release, a
 *  matching ABI, and a minimum API this phone meets. */
object UpdateVerifier {

    /**
     * Checks run in a fixed order and the first failure returns, so a candidate breaking several
     * rules reports the earliest one.
     */
    fun verify(
        candidate: ApkFacts?,
        installed: InstalledFacts,
        requirePinned: Boolean,
        pinned: Set<String> = ReleaseSigner.PINNED,
    ): UpdateVerdict {
        if (candidate == null) {
            return UpdateVerdict.Refused(
                UpdateRefusal.UNREADABLE,
                "no package information",
            )
        }
        if (candidate.packageName != installed.packageName) {
            return UpdateVerdict.Refused(
                UpdateRefusal.WRONG_PACKAGE,
                "package ${candidate.packageName}",
            )
        }
        // Exactly one embedded certificate.  A multi-signer APK and
        // one signed by both the pinned key and a second key are
        // refused the same way: we cannot tell which key vouches for
        // the whole package.
        if (candidate.multipleSigners || candidate.signersSha256.size != 1) {
            return UpdateVerdict.Refused(
                UpdateRefusal.SIGNER_COUNT,
                "${candidate.signersSha256.size} signers",
            )
        }
        // Both sides go through normalizeColon before any comparison, so installed, candidate and
        // lineage digests are compared in one form.
        val signer = ReleaseSigner.normalizeColon(candidate.signersSha256[0])
            ?: return UpdateVerdict.Refused(UpdateRefusal.UNREADABLE, "signer is not a SHA-256")
        // Unreadable entries are dropped; zero readable signers or several readable ones are both
        // refused below.
        val inapp = installed.signersSha256
            .mapNotNull { ReleaseSigner.normalizeColon(it) }
        if (inapp.size != 1) {
            // An unreadable installed signer lets nothing in.
            return UpdateVerdict.Refused(
                UpdateRefusal.SIGNER_NOT_INSTALLED,
                "installed signer unreadable",
            )
        }
        val lineage = candidate.lineageSha256
            .mapNotNull { ReleaseSigner.normalizeColon(it) }
        // A rotated key: the lineage ends in the candidate's signer and
        // names the installed signer among its earlier entries.
        val rotated = inapp[0] != signer && lineage.lastOrNull() == signer &&
            lineage.dropLast(1).contains(inapp[0])
        if (inapp[0] != signer && !rotated) {
            return UpdateVerdict.Refused(
                UpdateRefusal.SIGNER_NOT_INSTALLED,
                "different publisher",
            )
        }
        // The installed signer is tested first, so a build not on the pinned set reports
        // ONLINE_UPDATE_NOT_OFFERED rather than SIGNER_NOT_PINNED.
        if (requirePinned) {
            if (inapp[0] !in pinned) {
                return UpdateVerdict.Refused(
                    UpdateRefusal.ONLINE_UPDATE_NOT_OFFERED,
                    "installed signer is not the release key",
                )
            }
            if (signer !in pinned) {
                return UpdateVerdict.Refused(
                    UpdateRefusal.SIGNER_NOT_PINNED,
                    "signer is not the release key",
                )
            }
        }
        // Compare release numbers when both version codes carry one,
        // raw versionCodes otherwise.
        val installedRelease: Int? = ReleaseNumber.fromVersionCode(installed.versionCode)
        val candidateRelease: Int? = ReleaseNumber.fromVersionCode(candidate.versionCode)
        val newer = if (installedRelease != null && candidateRelease != null) {
            candidateRelease > installedRelease
        } else {
            candidate.versionCode > installed.versionCode
        }
        // The raw versionCode must also rise, so with release numbers on both sides, both tests
        // have to pass.
        if (!newer || candidate.versionCode <= installed.versionCode) {
            return UpdateVerdict.Refused(
                UpdateRefusal.NOT_NEWER,
                "versionCode ${candidate.versionCode} is not above ${installed.versionCode}",
            )
        }
        // ABI: once the installed build carries a release number, the
        // candidate must carry one too, and its ABI digit must match
        // the installed one or be 0.
        if (installedRelease != null) {
            val installedAbi = ReleaseNumber.abiDigit(installed.versionCode)
            val candidateAbi = ReleaseNumber.abiDigit(candidate.versionCode)
            // && binds tighter than ||: refused when the candidate has no release number, or its
            // digit differs and is not 0.
            if (candidateRelease == null || candidateAbi != installedAbi && candidateAbi != 0) {
                return UpdateVerdict.Refused(
                    UpdateRefusal.WRONG_ABI,
                    "ABI digit $candidateAbi, installed $installedAbi",
                )
            }
        }
        if (candidate.minSdk > installed.sdkInt) {
            return UpdateVerdict.Refused(
                UpdateRefusal.SDK_TOO_OLD,
                "requires Android API ${candidate.minSdk}",
            )
        }
        // A package carrying native libraries must ship at least one
        // this phone can load.  An APK with no native libraries is
        // allowed through.
        if (candidate.nativeAbis.isNotEmpty() && installed.supportedAbis.isNotEmpty()) {
            // Reached only when both lists are non-empty; a phone reporting no supported ABIs
            // skips this check.
            val loadable = candidate.nativeAbis.any { it in installed.supportedAbis }
            if (!loadable) {
                return UpdateVerdict.Refused(
                    UpdateRefusal.WRONG_ABI,
                    "no native libraries for this phone",
                )
            }
        }
        return UpdateVerdict.Accepted
    }

    /** Whether the app may offer an online check: only for a build
     *  signed by a single pinned key. */
    fun onlineCheckOffered(installedSigners: List<String>): Boolean =
        ReleaseSigner.isPinnedSingleSigner(installedSigners)

    /** Whether the verified and written digests are the same. */
    fun sameBytes(verifiedSha256: String, writtenSha256: String): Boolean =
        MessageDigest.isEqual(
            verifiedSha256.lowercase().toByteArray(Charsets.US_ASCII),
            writtenSha256.lowercase().toByteArray(Charsets.US_ASCII),
        )
}
