/*
 * Checks the updater's rules in memory, with no network or device. The tests cover parsing a
 * latest-release feed into a version, a page and a filtered asset list, and choosing the APK for
 * the build's ABI. They also cover cross-checking a checksum list against an asset digest, hashing
 * the copied APK, and judging a candidate by signer, version and ABI. The rest time automatic and
 * manual checks and derive rate-limit holds from server replies. Shared fixtures (feed, installed,
 * candidate) vary one field at a time, so each assertion isolates a single refusal reason.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The updater's release data, signer and version checks, and its check schedule. */
class UpdateRulesTest {
    /**
     * Assets whose download URL starts with this prefix are the ones the parser keeps; the
     * checksum asset below points to another host and is dropped.
     */
    private val prefix = "https://github.com/${UpdateSource.REPOSITORY}/releases/download/v0.7.0/"
    /**
     * 64 hex characters, the length of a SHA-256 digest, in upper case so the test can show the
     * parsed digest comes back lower-cased.
     */
    private val apkHash = "AB".repeat(32)

    /**
     * The feed has several quirks parsing must handle. The tag has a leading space and a v. The
     * arm64 digest carries a sha256: prefix. The universal asset has no state field and is kept,
     * while the armeabi-v7a asset in state new is dropped. The html_url points outside the source.
     */
    private fun feed(draft: Boolean = false, apkDigest: String = "sha256:$apkHash") = """
        {"tag_name": " v0.7.0", "draft": $draft, "prerelease": false,
         "html_url": "https://evil.example/page",
         "assets": [
           {"name": "MeshLive-0.7.0-arm64-v8a.apk", "size": 1000, "state": "uploaded",
            "browser_download_url": "${prefix}MeshLive-0.7.0-arm64-v8a.apk", "digest": "$apkDigest"},
           {"name": "MeshLive-0.7.0-universal.apk", "size": 2000,
            "browser_download_url": "${prefix}MeshLive-0.7.0-universal.apk"},
           {"name": "MeshLive-0.7.0-armeabi-v7a.apk", "size": 900, "state": "new",
            "browser_download_url": "${prefix}MeshLive-0.7.0-armeabi-v7a.apk"},
           {"name": "SHA256SUMS", "size": 200, "browser_download_url": "https://elsewhere.example/SHA256SUMS"}
         ]}
    """.trimIndent()

    @Test
    fun releaseFeedIsParsedAndTheApkForThisBuildChosen() {
        val release = GitHubReleases.parseLatest(feed())
        assertEquals(ReleaseVersion.parse("0.7.0"), release.version)
        assertEquals("0.7.0", release.versionName)
        // A page outside the source falls back to its releases page.
        assertEquals(UpdateSource.GITHUB.releasesPage, release.pageUrl)
        // The asset not yet uploaded and the one served from another host are skipped.
        assertEquals(listOf("MeshLive-0.7.0-arm64-v8a.apk", "MeshLive-0.7.0-universal.apk"), release.assets.map { it.name })
        // Null because the only checksum asset was on another host and was filtered out before
        // this lookup.
        assertNull(GitHubReleases.sumsAsset(release))

        // Release 7 built for arm64-v8a (digit 2) pins that ABI.
        val abis = GitHubReleases.preferredAbis(72L, listOf("arm64-v8a", "armeabi-v7a"))
        // A known ABI digit yields a one-element list with no universal entry, unlike the
        // unknown-digit case two lines down.
        assertEquals(listOf("arm64-v8a"), abis)
        val apk = GitHubReleases.selectApk(release, abis)!!
        // The asset keeps only the hex after the sha256: prefix, lower-cased.
        assertEquals(apkHash.lowercase(), apk.sha256)
        // An unknown ABI digit falls back to the phone's arm ABIs, then universal.
        assertEquals(listOf("arm64-v8a", "universal"), GitHubReleases.preferredAbis(14L, listOf("x86_64", "arm64-v8a")))

        // A draft is rejected even though the rest of the feed is well formed, and a top-level
        // JSON array instead of an object fails with the same exception type.
        assertThrows(ReleaseParseException::class.java) { GitHubReleases.parseLatest(feed(draft = true)) }
        assertThrows(ReleaseParseException::class.java) { GitHubReleases.parseLatest("[1]") }
    }

    @Test
    fun checksumListMustAgreeWithTheAssetDigest() {
        val apk = GitHubReleases.parseLatest(feed()).assets.first()
        // Two spaces between hash and name is the text-mode line form; the unparseable second line
        // is skipped rather than failing the whole list.
        val same = GitHubReleases.parseSums("${apkHash.lowercase()}  ${apk.name}\nnot a line\n")
        assertEquals(apkHash.lowercase(), GitHubReleases.expectedSha256(apk, same))
        // A star before the name and a CRLF ending are still read, but the listed hash differs
        // from the asset's digest, so expectedSha256 throws instead of choosing one.
        val other = GitHubReleases.parseSums("${"cd".repeat(32)} *${apk.name}\r\n")
        assertThrows(ReleaseParseException::class.java) { GitHubReleases.expectedSha256(apk, other) }
        // The same file listed twice with different hashes makes the whole list invalid.
        assertThrows(ReleaseParseException::class.java) {
            GitHubReleases.parseSums("${"cd".repeat(32)}  a.apk\n${"ef".repeat(32)}  a.apk\n")
        }
        // The copy written for installation must hash to the verified digest.
        val bytes = "apk bytes".toByteArray()
        // The expected digest of the nine payload bytes, in the hex form copyBoundTo compares
        // against.
        val digest = ReleaseSigner.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
        // The returned byte count equals the input length when the hash matches.
        assertEquals(bytes.size.toLong(), HashedCopy.copyBoundTo(ByteArrayInputStream(bytes), ByteArrayOutputStream(), digest, 100).bytes)
        assertThrows(HashMismatchException::class.java) {
            // Appending the byte 1 changes the hash, so the copy throws instead of returning a
            // result.
            HashedCopy.copyBoundTo(ByteArrayInputStream(bytes + 1), ByteArrayOutputStream(), digest, 100)
        }
    }

    private val releaseKey = AppSharePolicy.PUBLISHED_RELEASE_CERT_SHA256
    private val otherKey = "11".repeat(32)
    /**
     * Installed build: version code 72, which is release 7 with ABI digit 2, on an arm64-v8a
     * phone. Its signer is stored lower-cased without colons, while candidate() passes the
     * constant unchanged.
     */
    private val installed = InstalledFacts("org.salvechat.app", 72L, listOf(releaseKey.lowercase().replace(":", "")), 30, setOf("arm64-v8a"))

    /**
     * The defaults give version code 82 (release 8, same ABI digit 2), signed by the release key
     * with no rotation lineage. Each test changes one argument to trigger one refusal.
     */
    private fun candidate(
        signers: List<String> = listOf(releaseKey),
        versionCode: Long = 82L,
        lineage: List<String> = emptyList(),
    ) = ApkFacts("org.salvechat.app", versionCode, signers, false, lineage, 26, setOf("arm64-v8a"))

    /**
     * Null for Accepted, so assertions compare reasons directly.
     */
    private fun refusal(verdict: UpdateVerdict): UpdateRefusal? = (verdict as? UpdateVerdict.Refused)?.reason

    @Test
    fun aReleaseSignedWithTheInstalledKeyIsAcceptedAndAnyOtherSignerRefused() {
        // With requirePinned the signer must be the published release key itself, which it is
        // here.
        assertEquals(UpdateVerdict.Accepted, UpdateVerifier.verify(candidate(), installed, requirePinned = true))
        assertTrue(UpdateVerifier.onlineCheckOffered(listOf(releaseKey.lowercase())))
        assertEquals(UpdateRefusal.SIGNER_NOT_INSTALLED, refusal(UpdateVerifier.verify(candidate(listOf(otherKey)), installed, false)))
        // Two signers are refused on count, even though one of them is the installed key.
        assertEquals(UpdateRefusal.SIGNER_COUNT, refusal(UpdateVerifier.verify(candidate(listOf(releaseKey, otherKey)), installed, false)))
        // A signer that is not a hex digest is reported as unreadable, not as a signer mismatch.
        assertEquals(UpdateRefusal.UNREADABLE, refusal(UpdateVerifier.verify(candidate(listOf("not a digest")), installed, false)))
        // A key rotated away from the installed one passes only when not pinned to the release key.
        val rotated = candidate(listOf(otherKey), lineage = listOf(releaseKey, otherKey))
        // The lineage runs from the installed release key to otherKey, which lets the rotated
        // signer through when pinning is off.
        assertEquals(UpdateVerdict.Accepted, UpdateVerifier.verify(rotated, installed, requirePinned = false))
        assertEquals(UpdateRefusal.SIGNER_NOT_PINNED, refusal(UpdateVerifier.verify(rotated, installed, requirePinned = true)))
        // The install is signed by otherKey, not the release key. The candidate's signer matches
        // it, but online updates are not offered to such an install.
        val selfSigned = installed.copy(signersSha256 = listOf(otherKey))
        assertEquals(
            UpdateRefusal.ONLINE_UPDATE_NOT_OFFERED,
            refusal(UpdateVerifier.verify(candidate(listOf(otherKey)), selfSigned, requirePinned = true)),
        )
    }

    @Test
    fun versionsOrderAsReleasesDo() {
        // Ascending order. A pre-release sorts before its release, and a leading v is ignored.
        // Numeric parts compare as numbers (0.10 after 0.6, beta.11 after beta.2), beta comes
        // before rc, and 1.0 ranks above 1.0.0-rc.1.
        val order = listOf("0.6.0-beta", "v0.6.0", "0.6.1", "0.10.0", "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc.1", "1.0")
        val parsed = order.map { ReleaseVersion.parse(it)!! }
        // A fixed-seed shuffle followed by sorting must restore the list, so the version's natural
        // ordering alone defines the order.
        assertEquals(parsed, parsed.shuffled(java.util.Random(1)).sorted())
        // toString gives back the written form when the input has no v prefix.
        assertEquals("1.0.0-rc.1", parsed[6].toString())
        assertNull(ReleaseVersion.parse("latest"))
        // A trailing hyphen with no pre-release label does not parse.
        assertNull(ReleaseVersion.parse("1.2.3-"))

        // Release numbers rule, and the raw code must rise too.
        assertEquals(UpdateRefusal.NOT_NEWER, refusal(UpdateVerifier.verify(candidate(versionCode = 72L), installed, false)))
        // Code 70 is release 7 with digit 0, not above the installed release 7.
        assertEquals(UpdateRefusal.NOT_NEWER, refusal(UpdateVerifier.verify(candidate(versionCode = 70L), installed, false)))
        // Another ABI is refused, a universal build (digit 0) is not.
        assertEquals(UpdateRefusal.WRONG_ABI, refusal(UpdateVerifier.verify(candidate(versionCode = 81L), installed, false)))
        // Code 80 is release 8 with universal digit 0, so it is accepted on the arm64 phone, while
        // 81 (digit 1) was refused just above.
        assertEquals(UpdateVerdict.Accepted, UpdateVerifier.verify(candidate(versionCode = 80L), installed, false))
    }

    @Test
    fun automaticChecksWaitADayAfterAnAnswerAndAnHourAfterAFailure() {
        // Ten days from the epoch, so values such as now - 1 stay well above zero.
        val now = 10 * UpdateSchedule.DAY_MS
        val never = UpdateCheckState()
        assertTrue(UpdateSchedule.automaticDue(true, never, now))
        // The first argument enables automatic checks; with it off nothing is due, even for a
        // state that never checked.
        assertFalse(UpdateSchedule.automaticDue(false, never, now))
        val answered = UpdateSchedule.afterAnswer(never, now, "v0.7.0")
        assertEquals("v0.7.0", answered.latestTag)
        // One millisecond short of a day after the answer is still held; exactly a day later it is
        // due.
        assertFalse(UpdateSchedule.automaticDue(true, answered, now + UpdateSchedule.DAY_MS - 1))
        assertTrue(UpdateSchedule.automaticDue(true, answered, now + UpdateSchedule.DAY_MS))
        // A failed attempt holds an hour; a clock set back holds nothing.
        val failed = UpdateSchedule.afterNetworkFailure(answered, now + 2 * UpdateSchedule.DAY_MS)
        assertFalse(UpdateSchedule.automaticDue(true, failed, failed.lastAttemptMs + 30 * 60_000))
        assertTrue(UpdateSchedule.automaticDue(true, failed, failed.lastAttemptMs + UpdateSchedule.NETWORK_RETRY_MS))
        // now - 1 lies two days and a millisecond before the recorded attempt.
        assertTrue(UpdateSchedule.automaticDue(true, failed, now - 1))

        // Manual checks: ten minutes apart, and never inside a rate-limit hold.
        assertFalse(UpdateSchedule.manualAllowed(failed, failed.lastAttemptMs + 4 * 60_000))
        // The server asked for five days, but the stored notBeforeMs is now plus one day.
        val held = UpdateSchedule.afterAnswer(never, now, null, rateLimitedUntilMs = now + 5 * UpdateSchedule.DAY_MS)
        assertEquals(now + UpdateSchedule.DAY_MS, held.notBeforeMs)
        // A minute into the hold, the manual wait is the rest of that day.
        assertEquals(UpdateSchedule.DAY_MS - 60_000, UpdateSchedule.manualWaitMs(held, now + 60_000))
        assertFalse(UpdateSchedule.automaticDue(true, held, now + UpdateSchedule.DAY_MS - 1))
    }

    @Test
    fun rateLimitHoldComesFromTheServersHeaders() {
        // In server seconds this is 1,000,000.
        val now = 1_000_000_000L
        // A 429 carrying a 120-second delay holds for 120,000 ms.
        assertEquals(now + 120_000, UpdateSchedule.rateLimitReset(429, 120, null, null, now))
        // A delay of 999,999 seconds is held to one day.
        assertEquals(now + UpdateSchedule.DAY_MS, UpdateSchedule.rateLimitReset(403, 999_999, null, 0, now))
        // With no delay, a reset time in epoch seconds and 0 remaining, the hold ends at that
        // reset converted to milliseconds: 1,000,300,000.
        assertEquals((now / 1000 + 300) * 1000, UpdateSchedule.rateLimitReset(403, null, now / 1000 + 300, 0, now))
        // With 12 remaining, the 403 is not treated as a rate limit, so there is no hold.
        assertNull(UpdateSchedule.rateLimitReset(403, null, now / 1000 + 300, 12, now))
        // A 429 that gives no time falls back to the network retry delay.
        assertEquals(now + UpdateSchedule.NETWORK_RETRY_MS, UpdateSchedule.rateLimitReset(429, null, null, null, now))
        // A 200 yields no hold, whatever delay it carries.
        assertNull(UpdateSchedule.rateLimitReset(200, 120, null, null, now))
    }
}
