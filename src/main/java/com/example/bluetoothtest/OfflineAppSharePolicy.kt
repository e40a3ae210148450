package com.example.bluetoothtest

import android.Manifest
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Locale

/**
 * Pure helpers for sharing the app's APK offline over a Wi-Fi Direct group:
 * credentials, group-creation failure handling and the download page.
 */
object OfflineAppSharePolicy {
    /** How long a share stays open, in ms. */
    const val SHARE_TIMEOUT_MS = 10L * 60L * 1000L

    /** Length of the random URL path token. */
    const val TOKEN_LENGTH = 20

    /** Length of the Wi-Fi Direct group passphrase. */
    const val PASSPHRASE_LENGTH = 12

    /** Interval, in ms, between busy checks. */
    const val BUSY_CHECK_INTERVAL_MS = 2_000L

    /** Shown when sharing is refused because a session is running. */
    const val BUSY_MESSAGE =
        "Sharing the app is paused while a live stream, call or relay is running, because Wi-Fi Direct " +
            "shares the radio with Bluetooth and would slow it down. Finish the session, then try again."

    /** Lowercase letters and digits without easily confused characters. */
    private const val UNAMBIGUOUS = "abcdefghjkmnpqrstuvwxyz23456789"

    /** Upper- and lowercase letters and digits without easily confused characters. */
    private const val UNAMBIGUOUS_MIXED =
        "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"

    /**
     * Runtime permissions needed to create a Wi-Fi Direct group on the given
     * API level.
     */
    fun permissionsFor(sdkInt: Int): List<String> =
        when {
            // From API 33 only NEARBY_WIFI_DEVICES is requested. On 31 and 32, fine and coarse
            // location are requested together.
            sdkInt >= 33 -> listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
            sdkInt >= 31 ->
                listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Fresh 20-char token from the unambiguous alphabet (lowercase + digits,
     * no l/o/i and no 0/1 to misread on screen).
     */
    fun randomToken(random: SecureRandom = SecureRandom()): String =
        randomString(UNAMBIGUOUS, TOKEN_LENGTH, random)

    /**
     * Fresh passphrase for the Wi-Fi Direct group.
     */
    fun randomPassphrase(random: SecureRandom = SecureRandom()): String =
        randomString(UNAMBIGUOUS_MIXED, PASSPHRASE_LENGTH, random)

    /**
     * A fresh temporary network name of the form DIRECT-xx-xxxxxx with
     * random parts.
     */
    fun randomNetworkName(random: SecureRandom = SecureRandom()): String {
        val nonce = randomString(UNAMBIGUOUS, 2, random)
        val suffix = randomString(UNAMBIGUOUS, 6, random)
        // Always 16 ASCII characters from [a-z0-9], so the result passes validNetworkName.
        return "DIRECT-$nonce-$suffix"
    }

    private fun randomString(alphabet: String, length: Int, random: SecureRandom): String =
        buildString(length) {
            repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) }
        }

    /**
     * True if the name starts with DIRECT- and two letters or digits and fits
     * in 32 UTF-8 bytes.
     */
    fun validNetworkName(name: String): Boolean =
        name.matches(Regex("^DIRECT-[A-Za-z0-9]{2}.*")) &&
            name.toByteArray(Charsets.UTF_8).size <= 32

    /**
     * True for 8..63 printable ASCII characters.
     */
    fun validPassphrase(passphrase: String): Boolean =
        passphrase.length in 8..63 &&
            passphrase.all { it.code in 0x20..0x7e }

    /**
     * Band order for group creation: 5 GHz first when supported, then
     * automatic selection.
     */
    fun bandAttempts(supports5Ghz: Boolean): List<GroupBandAttempt> =
        buildList {
            // BAND_AUTO is always added last, so the list is never empty and automatic selection
            // is the final fallback.
            if (supports5Ghz) add(GroupBandAttempt.BAND_5GHZ)
            add(GroupBandAttempt.BAND_AUTO)
        }

    /**
     * What to do after createGroup() fails.
     */
    sealed class FailureStep {
        /** Re-call createGroup() after this backoff. */
        data class Retry(val delayMs: Long) : FailureStep()

        /** Try the next config in bandAttempts. */
        object NextAttempt : FailureStep()

        /** Stop for good and surface this message to the user. */
        data class GiveUp(val reason: String) : FailureStep()
    }

    /** Raw createGroup failure reasons this app treats specially. */
    const val P2P_ERROR = 0
    /**
     * Same values as WifiP2pManager's ERROR, P2P_UNSUPPORTED and BUSY failure reasons.
     */
    const val P2P_UNSUPPORTED = 1
    const val P2P_BUSY = 2

    /**
     * Unsupported gives up at once; busy is retried with a doubling delay up
     * to [MAX_BUSY_RETRIES] times; otherwise the next attempt is tried, and
     * after the last one it gives up.
     */
    fun onCreateGroupFailure(
        reason: Int,
        attemptIndex: Int,
        attemptCount: Int,
        busyRetries: Int,
    ): FailureStep =
        when {
            // Checked first, so an unsupported device never retries or tries another band.
            reason == P2P_UNSUPPORTED -> FailureStep.GiveUp("This phone does not support Wi-Fi Direct.")
            // Checked before NextAttempt, so a busy failure retries the same config until its
            // retries run out, and only then moves to the next band.
            reason == P2P_BUSY && busyRetries < MAX_BUSY_RETRIES ->
                FailureStep.Retry(1_000L shl busyRetries)
            attemptIndex + 1 < attemptCount -> FailureStep.NextAttempt
            // Reached only on the last attempt with busy retries used up.
            reason == P2P_BUSY ->
                FailureStep.GiveUp("Wi-Fi Direct stayed busy. Turn Wi-Fi off and on, then try again.")
            else ->
                FailureStep.GiveUp(
                    "Wi-Fi Direct could not start a group (reason $reason). " +
                        "Check that Wi-Fi is on.",
                )
        }

    /** Busy retries before giving up. */
    const val MAX_BUSY_RETRIES = 4

    /**
     * Human label for the band of a frequency.
     */
    fun bandLabel(frequencyMhz: Int): String =
        when (frequencyMhz) {
            in 2400..2500 -> "2.4 GHz"
            in 4900..5900 -> "5 GHz"
            in 5925..7125 -> "6 GHz"
            else -> "unknown band"
        }

    /** True for 2.4 GHz frequencies (channels 1-14). */
    fun is24Ghz(frequencyMhz: Int): Boolean = frequencyMhz in 2400..2500

    /**
     * Standard Wi-Fi QR payload for the network credentials.
     */
    fun wifiQrPayload(ssid: String, passphrase: String): String =
        "WIFI:T:WPA;S:${escapeWifiQr(ssid)};P:${escapeWifiQr(passphrase)};;"

    /**
     * Escape the Wi-Fi QR payload or the scanner splits the network name
     * wrong.
     */
    fun escapeWifiQr(value: String): String =
        buildString {
            value.forEach { char ->
                if (char == '\\' || char == ';' || char == ',' || char == ':' || char == '"') {
                    // The backslash goes in before the special character. A backslash in the value
                    // is escaped too, so it is not read as an escape.
                    append('\\')
                }
                append(char)
            }
        }

    /**
     * The page URL visitors open. IPv6 hosts get brackets and lose their
     * zone id.
     */
    fun pageUrl(host: String, port: Int, token: String): String {
        val authority =
            if (':' in host) {
                "[${host.substringBefore('%')}]"
            } else {
                host
            }
        // The trailing slash matters because the page links the APK by a bare file name. That
        // relative href then resolves to /token/apkFileName.
        return "http://$authority:$port/$token/"
    }

    /**
     * "m:ss" remaining, rounded up to whole seconds.
     */
    fun minutesSecondsLeft(remainingMs: Long): String {
        // Rounds up and clamps at zero: 1 ms gives "0:01", 61 000 ms gives "1:01", and a negative
        // value gives "0:00".
        val totalSeconds = (remainingMs.coerceAtLeast(0) + 999) / 1000
        return "%d:%02d".format(Locale.US, totalSeconds / 60, totalSeconds % 60)
    }

    /** True if remote falls inside local/prefixLength. */
    fun sameSubnet(local: InetAddress, prefixLength: Int, remote: InetAddress): Boolean {
        val localBytes = local.address
        val remoteBytes = remote.address
        // An IPv4 address against an IPv6 address, or a prefix longer than the address, never
        // matches.
        if (localBytes.size != remoteBytes.size || prefixLength !in 0..(localBytes.size * 8)) return false
        var remainingBits = prefixLength
        for (index in localBytes.indices) {
            // Once the prefix is used up, the remaining bytes are not compared. A prefix of 0
            // matches any address of the same family.
            if (remainingBits <= 0) return true
            // Partial byte mask for the last prefix bits, e.g. 4 bits left gives 0xff shl 4 =
            // 0xff0, and 0xff = 0xf0. Masking with at most 0xff also drops the sign bits that
            // toInt() adds to negative bytes.
            val mask = if (remainingBits >= 8) 0xff else (0xff shl (8 - remainingBits)) and 0xff
            if ((localBytes[index].toInt() and mask) != (remoteBytes[index].toInt() and mask)) return false
            remainingBits -= 8
        }
        return true
    }

    /** Everything the visitor page shows. */
    data class PageInfo(
        val appName: String,
        val versionName: String,
        val versionCode: Long,
        val sizeBytes: Long,
        val apkFileName: String,
        val apkSha256: String,
        val signingCertSha256: List<String>,
        val matchesPublishedReleaseKey: Boolean,
        /** True for a test-key (debug) build. */
        val debugBuild: Boolean,
    )

    /** HTML escaping for page text and attribute values. */
    fun htmlEscape(value: String): String =
        buildString {
            value.forEach { char ->
                when (char) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(char)
                }
            }
        }

    /**
     * The page visitors open in a browser: what this file is, the download
     * link, install steps and the hashes to verify before installing.
     */
    fun pageHtml(info: PageInfo): String {
        val e = ::htmlEscape
        // Decimal megabytes with a '.' separator whatever the device locale, e.g. 12 345 678 bytes
        // gives "12.3".
        val mb = String.format(Locale.US, "%.1f", info.sizeBytes / 1_000_000.0)
        val certRows =
            info.signingCertSha256.joinToString("<br>") { "<code>${e(it)}</code>" }
                .ifEmpty { "<code>unknown</code>" }
        // A release-key match wins over the debug flag.
        val keyVerdict =
            when {
                info.matchesPublishedReleaseKey ->
                    "This matches the project's published release key."
                info.debugBuild ->
                    "This is a test (debug) build. Its key is not the published release key."
                else ->
                    "This is not the project's published release key. " +
                        "Install only if you trust the sender."
            }
        // Every text value is escaped. versionCode and mb are numbers, and certRows is already
        // escaped.
        return """<!doctype html>
<html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${e(info.appName)}</title>
<style>
body{font-family:sans-serif;margin:16px;max-width:640px;line-height:1.4;color:#111;background:#fff}
a.button{display:block;text-align:center;padding:14px;margin:16px 0;background:#1565c0;color:#fff;border-radius:8px;text-decoration:none;font-size:1.1em}
code{word-break:break-all;font-size:.9em}
li{margin-bottom:8px}
</style></head><body>
<h1>${e(info.appName)}</h1>
<p><b>Android only. This APK cannot be installed on an iPhone or iPad.</b></p>
<p>Version ${e(info.versionName)} (${info.versionCode}), ${mb} MB.</p>
<a class="button" href="${e(info.apkFileName)}" download="${e(info.apkFileName)}">Download the app</a>
<h2>Install</h2>
<ol>
<li>Tap the button above and wait for the download to finish.</li>
<li>Open the downloaded file. If Android asks, allow your browser or file manager to install unknown apps.</li>
<li>When you are done, you can leave this Wi-Fi network.</li>
</ol>
<h2>Check the file</h2>
<p>File SHA-256:<br><code>${e(info.apkSha256)}</code></p>
<p>Signing certificate SHA-256:<br>$certRows</p>
<p>${e(keyVerdict)} After installing, About in the app shows the signing certificate; it must match the one above.</p>
<p>This page is written by the phone that shares it, so it can say anything. Compare the certificate above with the one on the project page (git.example/SampleApp/sampleapp-android) before you install.</p>
<p><b>Already have SampleApp?</b> Do not open the file from here. In SampleApp open Settings &gt; About and updates &gt; Check now and tap Choose the file (if you installed it from an app store, update it there instead): SampleApp checks it first. If Android offers to Install a new app instead of Update, cancel.</p>
</body></html>
"""
    }
}
