/*
 * Gates debug test hooks that verify or forget a contact, override the discovery epoch length and
 * presence day offset, and log this device's identity. For a verify or forget request, the intent
 * carries a token, and consume checks it against the first line of a same-purpose file in
 * filesDir. On a match, consume deletes the file and parses a fingerprint and an optional display
 * name from the next two lines. handleIntent applies verify before forget and requests a
 * recognition rebuild only when either one changed stored trust.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Debug-only hooks that seed or reset contact trust.
 *
 * A request is honoured only when:
 *
 * 1. BuildConfig.DEBUG is set.
 * 2. FLAG_DEBUGGABLE is set in the app's ApplicationInfo.
 * 3. A one-shot token stored in a known file in filesDir matches the token
 *    passed in the intent extra.
 */
object DebugContactControl {
    const val FORGET_EXTRA = "test_forget_contact"
    const val VERIFY_EXTRA = "test_verify_contact"

    /** Intent extra carrying the presence day offset. */
    const val DAY_OFFSET_EXTRA = "test_presence_day_offset"

    private const val TAG = "BluetoothVideo"
    const val FORGET_FILE = "debug-forget-contact"

    const val VERIFY_FILE = "debug-verify-contact"

    /**
     * Both the build flag and the runtime FLAG_DEBUGGABLE bit must be set.
     */
    fun allowed(context: Context): Boolean =
        isAllowed(BuildConfig.DEBUG, context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

    internal fun isAllowed(buildDebug: Boolean, debuggable: Boolean): Boolean = buildDebug && debuggable

    internal fun parse(stored: String?, presented: String?): Request? {
        if (!tokenMatches(stored, presented)) return null
        // The !! cannot fail, because tokenMatches returned false for a null stored value.
        val lines = stored!!.lines().map(String::trim)
        val fingerprintHex = lines.getOrNull(1).orEmpty()
        if (!FINGERPRINT.matches(fingerprintHex)) return null
        val fingerprint = runCatching { IdentityFingerprint.fromHex(fingerprintHex) }.getOrNull()
            ?: return null
        // A blank name, or one that normalizeName rejects by throwing, falls back to "Debug
        // contact " plus the first six characters of nodePrefixHex.
        val displayName = lines.getOrNull(2)
            ?.takeIf(String::isNotEmpty)
            ?.let { runCatching { IdentityQrCodec.normalizeName(it) }.getOrNull() }
            ?: "Debug contact ${fingerprint.nodePrefixHex.take(6)}"
        return Request(fingerprint, displayName)
    }

    internal fun tokenMatches(stored: String?, presented: String?): Boolean {
        // Only the first line of the file is the expected token, and surrounding whitespace is
        // trimmed from both sides.
        val expected = stored?.lineSequence()?.firstOrNull()?.trim() ?: return false
        val supplied = presented?.trim() ?: return false
        // Uppercase or short tokens are rejected here, so a stored token of 31 hex characters
        // never matches.
        if (!TOKEN.matches(expected)) return false
        // A constant-time comparison, which also returns false when the lengths differ.
        return MessageDigest.isEqual(
            expected.toByteArray(Charsets.US_ASCII),
            supplied.toByteArray(Charsets.US_ASCII),
        )
    }

    /**
     * Reads the request file and deletes it once the token matches, even if
     * the request itself is malformed. A token mismatch leaves the file in place.
     */
    internal fun consume(directory: File, fileName: String, presented: String?, allowed: Boolean): Request? {
        if (!allowed || presented == null) return null
        val file = File(directory, fileName)
        // An unreadable or missing file yields null and leaves the file untouched.
        val stored = runCatching { file.readText() }.getOrNull() ?: return null
        if (!tokenMatches(stored, presented)) return null
        // Deletion follows the token match even when parse returns null, so a valid token with a
        // bad fingerprint line still uses up the file.
        return parse(stored, presented).also { file.delete() }
    }

    /**
     * IOException from markVerified propagates; handleIntent turns it into an error: reason.
     */
    @Throws(IOException::class)
    internal fun verify(
        store: VerifiedContactStore,
        own: IdentityFingerprint?,
        request: Request,
    ): String =
        if (own != null && own == request.fingerprint) {
            "self"
        } else {
            store.markVerified(
                authenticated = request.fingerprint,
                confirmed = request.fingerprint,
                displayName = request.displayName,
                method = VerificationMethod.QR_SCAN,
            ).name.lowercase()
        }

    class Request(
        val fingerprint: IdentityFingerprint,
        val displayName: String,
    )

    /** Applies verify/forget requests from the intent; does nothing in release builds. */
    fun handleIntent(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG) return
        val allowed = allowed(context)
        val verifyToken = intent.getStringExtra(VERIFY_EXTRA)
        val forgetToken = intent.getStringExtra(FORGET_EXTRA)
        /**
         * Without either extra, no file is read or deleted.
         */
        if (verifyToken == null && forgetToken == null) return
        val directory = context.filesDir
        var rebuild = false

        consume(directory, VERIFY_FILE, verifyToken, allowed)?.let { request ->
            val verification = IdentityVerification.get(context)
            val own = runCatching { verification.ownFingerprint() }.getOrNull()
            // Any failure becomes "error:" plus the exception's simple class name, which is then
            // logged as a rejection reason.
            val result = runCatching { verify(verification.store, own, request) }
                .fold(
                    { it },
                    { failure -> "error:${failure::class.java.simpleName}" },
                )
            val fingerprintPrefix = request.fingerprint.nodePrefixHex
            when (result) {
                "verified" -> {
                    Log.i(TAG, "BENCHMARK contact_verified source=debug fingerprint_prefix=$fingerprintPrefix")
                    rebuild = true
                }
                else -> Log.w(
                    TAG,
                    "BENCHMARK contact_verify_rejected source=debug fingerprint_prefix=$fingerprintPrefix " +
                        "reason=$result",
                )
            }
        }

        /**
         * A thrown forget is logged as not_found and does not trigger a rebuild.
         */
        consume(directory, FORGET_FILE, forgetToken, allowed)?.let { request ->
            val removed = runCatching { IdentityVerification.get(context).forget(request.fingerprint) }
                .getOrDefault(false)
            Log.i(
                TAG,
                "BENCHMARK contact_forgotten source=debug " +
                    "fingerprint_prefix=${request.fingerprint.nodePrefixHex} result=${if (removed) "forgotten" else "not_found"}",
            )
            rebuild = rebuild || removed
        }
        /**
         * A verify and a forget in the same intent can both set this, but the rebuild is requested
         * at most once.
         */
        if (rebuild && RotatingDiscoveryFeature.enabled) RotatingDiscovery.requestRecognitionRebuild()
    }

    /** Logs this device's identity fingerprint and node id on a background thread in debug builds. */
    fun logOwnIdentity(context: Context) {
        if (!BuildConfig.DEBUG) return
        val app = context.applicationContext
        // Runs on a daemon thread, and runCatching discards any failure, so nothing is logged if
        // the fingerprint cannot be read.
        Thread {
            runCatching {
                val fingerprint = IdentityVerification.get(app).ownFingerprint()
                Log.i(TAG, "BENCHMARK identity fingerprint=${fingerprint.hex} node=${fingerprint.nodeId}")
            }
        }.apply { name = "DebugIdentityLog"; isDaemon = true }.start()
    }

    /**
     * Applies the debug epoch-length override from the intent and logs the
     * effective epoch length together with whether the override applied.
     */
    fun applyEpochLength(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG ||
            !intent.hasExtra("test_rotid_epoch_s")
        ) {
            return
        }
        // hasExtra is true for an extra of any type, and a non-int value reads as the default 0.
        val requested = intent.getIntExtra("test_rotid_epoch_s", 0)
        // allowed(context) already includes BuildConfig.DEBUG, so the debuggable argument is false
        // in any non-debuggable install.
        val applied = DiscoveryEpochLength.set(
            seconds = requested,
            buildDebug = BuildConfig.DEBUG,
            debuggable = allowed(context),
            started = RotatingDiscovery.isStarted,
        )
        // epochSeconds is read after set, so the log shows the value in effect whether or not the
        // override applied.
        Log.i(TAG, "BENCHMARK rotid_epoch_s: requested=$requested | epochSeconds=${RotatingDiscoveryIds.epochSeconds} | applied=$applied")
    }

    /**
     * Applies the debug presence-day offset from the intent and logs the
     * effective offset together with whether the override applied.
     */
    fun applyDayOffset(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG || !intent.hasExtra(DAY_OFFSET_EXTRA)) return
        val requested = intent.getIntExtra(DAY_OFFSET_EXTRA, 0)
        val applied = DiscoveryWallClock.setDayOffset(
            days = requested,
            buildDebug = BuildConfig.DEBUG,
            debuggable = allowed(context),
        )
        Log.i(TAG, "BENCHMARK presence_day_offset: requested=$requested | days=${DiscoveryWallClock.dayOffset} | applied=$applied")
    }

    /**
     * Tokens are 32 to 128 lowercase hex characters.
     */
    private val TOKEN = Regex("[0-9a-f]{32,128}")
    private val FINGERPRINT = Regex("[0-9a-f]{64}")
}
