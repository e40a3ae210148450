/*
 * Checks a release-listing JSON body and picks out the files an updater needs. parseLatest rejects
 * drafts, pre-releases and tags that are not versions. It keeps only assets with an acceptable
 * name, a positive size, an accepted download URL and an uploaded state. selectApk and sumsAsset
 * then choose the APK and the checksum file by exact name within size limits. parseSums reads the
 * checksum text, and expectedSha256 reconciles it with the asset's own digest.
 */
package com.example.bluetoothtest

import java.util.Locale

internal object GitHubReleases {
    const val MAX_LATEST_BYTES = 1 * 1024 * 1024
    const val MAX_APK_BYTES = 120L * 1024L * 1024L
    const val MAX_SUMS_BYTES = 16 * 1024
    const val SUMS_NAME = "SHA256SUMS"
    private val ASSET_NAME = Regex("^[A-Za-z0-9._+-]{1,120}$")

    @Throws(ReleaseParseException::class)
    fun parseLatest(
        body: String,
        source: UpdateSource = UpdateSource.GITHUB,
    ): LatestRelease {
        val root = try {
            StrictJson.objectOf(StrictJson.parse(body))
        } catch (error: StrictJson.JsonException) {
            throw ReleaseParseException("Release response is not valid JSON: ${error.message}")
        } ?: throw ReleaseParseException("Release response is not a JSON object")
        // Only a literal JSON true counts here; a missing or non-boolean flag lets the release
        // through.
        if (root["draft"] == true) throw ReleaseParseException("The latest release is a draft")
        if (root["prerelease"] == true) throw ReleaseParseException("The latest release is a pre-release")
        val tag = root["tag_name"] as? String ?: throw ReleaseParseException("Release has no tag")
        val version = ReleaseVersion.parse(tag)
            ?: throw ReleaseParseException("Release tag is not a version: $tag")
        val versionName = tag.trim().removePrefix("v")
        val htmlUrl = root["html_url"] as? String
        // An html_url that is not under the source's page prefix is replaced by the source's
        // releases page.
        val pageUrl = htmlUrl?.takeIf { it.startsWith(source.pageUrlPrefix) || it == source.releasesPage }
            ?: source.releasesPage
        val rawAssets = StrictJson.arrayOf(root["assets"])
            ?: throw ReleaseParseException("Release has no asset list")
        val assets = rawAssets.mapNotNull { rawAsset ->
            val asset = StrictJson.objectOf(rawAsset) ?: return@mapNotNull null
            val name = asset["name"] as? String ?: return@mapNotNull null
            val url = asset["browser_download_url"] as? String ?: return@mapNotNull null
            // The size must parse as a Long; an asset that fails any check is dropped silently
            // rather than failing the whole parse.
            val size = asset["size"] as? Long ?: return@mapNotNull null
            if (!ASSET_NAME.matches(name) || size <= 0L) return@mapNotNull null
            if (!source.isReleaseAssetUrl(url)) return@mapNotNull null
            if (asset["state"] != null && asset["state"] != "uploaded") return@mapNotNull null
            val digest = asset["digest"] as? String
            // Only digests prefixed "sha256:" are kept, normalized by ReleaseSigner; any other
            // digest leaves sha256 null.
            val sha = digest?.takeIf { it.startsWith("sha256:") }?.let { ReleaseSigner.normalizeHex(it.removePrefix("sha256:")) }
            ReleaseAsset(name, size, url, sha)
        }
        return LatestRelease(tag, version, versionName, pageUrl, assets)
    }

    /**
     * ABIs are tried in order; for example, version name 1.2.0 with arm64-v8a looks for
     * MeshLive-1.2.0-arm64-v8a.apk. The first ABI with any match decides the result: duplicate
     * names or an oversize file return null without trying later ABIs.
     */
    fun selectApk(release: LatestRelease, abis: List<String>): ReleaseAsset? {
        for (abi in abis) {
            val wanted = "MeshLive-${release.versionName}-$abi.apk"
            val matches = release.assets.filter { it.name == wanted }
            if (matches.isEmpty()) continue
            val apk = matches.singleOrNull() ?: return null
            return apk.takeIf { it.size <= MAX_APK_BYTES }
        }
        return null
    }

    fun sumsAsset(release: LatestRelease): ReleaseAsset? =
        release.assets.filter { it.name == SUMS_NAME }.singleOrNull()?.takeIf { it.size <= MAX_SUMS_BYTES }

    @Throws(ReleaseParseException::class)
    fun parseSums(text: String): Map<String, String> {
        val sums = linkedMapOf<String, String>()
        for (line in text.lineSequence()) {
            // Accepts sha256sum-style lines: 64 hex digits, one space, then a space or * marker
            // and the file name; any other line is skipped.
            val match = Regex("""^([0-9A-Fa-f]{64}) [ *](.+)$""").matchEntire(line.trimEnd('\r')) ?: continue
            val hash = match.groupValues[1].lowercase(Locale.ROOT)
            val name = match.groupValues[2]
            val previous = sums.putIfAbsent(name, hash)
            // A repeated name with the same hash is accepted.
            if (previous != null && previous != hash) throw ReleaseParseException("Conflicting hashes for $name")
        }
        return sums
    }

    @Throws(ReleaseParseException::class)
    fun expectedSha256(apk: ReleaseAsset, sums: Map<String, String>?): String? {
        val fromSums = sums?.get(apk.name)
        // Either source alone is enough; null means neither one gave a hash.
        if (apk.sha256 != null && fromSums != null && apk.sha256 != fromSums) {
            throw ReleaseParseException("The release lists two different SHA-256 values for ${apk.name}")
        }
        return apk.sha256 ?: fromSums
    }

    fun preferredAbis(installedVersionCode: Long, supportedAbis: List<String>): List<String> {
        // An installed release build pins the ABI encoded in its version code.
        ReleaseNumber.fromVersionCode(installedVersionCode)?.let {
            ReleaseNumber.abiName(ReleaseNumber.abiDigit(installedVersionCode))?.let { abi -> return listOf(abi) }
        }
        // Otherwise the supported ABIs are kept in device order, limited to the two ARM names,
        // with universal added last; for example, [arm64-v8a, x86_64, armeabi-v7a] gives
        // [arm64-v8a, armeabi-v7a, universal].
        return supportedAbis.filter { it == "arm64-v8a" || it == "armeabi-v7a" } + "universal"
    }
}
