package com.example.bluetoothtest

import java.net.URI

/**
 * Where an update is allowed to come from, and the checks that keep asset and
 * redirect URLs inside it.
 */
data class UpdateSource(
    /** The one endpoint that is ever asked whether a release exists. */
    val latestUrl: String,
    /** Asset URLs are accepted only beneath this prefix. */
    val assetUrlPrefix: String,
    /** The prefix a release page link lives under. */
    val pageUrlPrefix: String,
    /** Where the user is sent when a selected asset is unusable. */
    val releasesPage: String,
    /** Hosts a redirect may land on; an entry with a leading dot allows its subdomains. */
    val redirectHosts: List<String>,
    /** Whether plain http is accepted besides https, and ports other than the default. */
    val allowCleartext: Boolean = false,
) {
    /**
     * The prefix test is textual; scheme, host, userinfo, port, query and fragment are then
     * checked on the parsed URL.
     */
    fun isReleaseAssetUrl(url: String): Boolean {
        if (!url.startsWith(assetUrlPrefix)) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // A prefix with no parseable host rejects every URL.
        val expectedHost = runCatching { URI(assetUrlPrefix).host }.getOrNull() ?: return false
        val schemeOk = uri.scheme == "https" || (allowCleartext && uri.scheme == "http")
        // An explicit port is accepted only where cleartext is.
        val portOk = uri.port == -1 || allowCleartext
        return schemeOk &&
            uri.host == expectedHost &&
            uri.userInfo == null &&
            portOk &&
            uri.query == null &&
            uri.fragment == null &&
            // No path traversal, and no percent-escapes that could spell one.
            !url.contains("..") &&
            !url.contains("%")
    }

    /**
     * Whether a redirect may be followed: https (or http where cleartext is
     * allowed), no userinfo, the default port, and a host from [redirectHosts].
     */
    fun isAllowedRedirect(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // Lowercased here but redirectHosts entries are compared as given, so they must be
        // lowercase to match.
        val host = uri.host?.lowercase() ?: return false
        val schemeOk = uri.scheme == "https" || (allowCleartext && uri.scheme == "http")
        // Unlike asset URLs, an explicit 443 is accepted here.
        val portOk = uri.port == -1 || uri.port == 443 || allowCleartext
        if (!(schemeOk && uri.userInfo == null && portOk)) return false
        // A leading dot matches any host ending in it; otherwise the host must match exactly.
        return redirectHosts.any { if (it.startsWith(".")) host.endsWith(it) else host == it }
    }

    companion object {
        /** The project's own repository. */
        const val REPOSITORY = "example-owner/example-app"

        /**
         * The bare githubusercontent.com host does not end with ".githubusercontent.com", so only
         * its subdomains pass.
         */
        val GITHUB = UpdateSource(
            latestUrl = "https://api.github.com/repos/$REPOSITORY/releases/latest",
            assetUrlPrefix = "https://github.com/$REPOSITORY/releases/download/",
            pageUrlPrefix = "https://github.com/$REPOSITORY/",
            releasesPage = "https://github.com/$REPOSITORY/releases",
            redirectHosts = listOf("github.com", "api.github.com", ".githubusercontent.com"),
        )
    }
}
