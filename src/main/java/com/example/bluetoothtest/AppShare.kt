/*
 * Collects the installed package's version, signer certificate fingerprints and base APK hash,
 * copies that APK into a cache subdirectory, and opens the system share chooser with a content URI
 * for the copy. shareApk runs prepare on a daemon thread, where earlier copies are removed,
 * apkInfo is computed, a refusal stops the work, and the copy is verified against the hash. The
 * outcome is wrapped in a Preparation and posted to the main looper. There, launchChooser or the
 * stored Done result yields the AppShareResult that goes to log and onResult. The lazily created
 * main-thread Handler is shared by result delivery and the delayed expiry cleanup.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.concurrent.thread

object AppShare {
    private const val TAG = "BluetoothVideo"

    /**
     * Created on first use and shared by result posting in shareApk and the delayed cleanup
     * scheduled in prepare, so both run on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Current package state, including SHA-256 of the installed base APK. Runs on the caller's thread. */
    fun apkInfo(context: Context): AppApkInfo {
        val app = context.applicationInfo
        val packageInfo = packageInfo(context)
        val versionCode = packageInfo.longVersionCode
        val versionName = packageInfo.versionName ?: "unknown"
        // A null sourceDir gives File(""), which is not a file, so sizeBytes becomes 0 and the
        // hash read below fails to null.
        val source = File(app.sourceDir ?: "")
        // Only the base APK is hashed and copied; the split count is passed to the refusal policy.
        val splits = app.splitSourceDirs?.size ?: 0
        val certificates = signingCertificates(packageInfo)
        // Each parsed signer's DER encoding is hashed; signers that failed to parse are already
        // absent from the list.
        val certificateHashes = certificates.map { certificate ->
            AppSharePolicy.fingerprint(sha256(certificate.encoded))
        }
        // Any read failure becomes null instead of an exception, and refusal receives it as false
        // for "hash available".
        val apkSha256 = runCatching { source.inputStream().use { AppSharePolicy.sha256(it) } }.getOrNull()
        val debugBuild = BuildConfig.DEBUG
        val sizeBytes =
            if (source.isFile) source.length() else 0L
        // An empty string is stored when hashing failed; the null case reaches refusal separately.
        val hash = apkSha256 ?: ""
        val matchesReleaseKey =
            AppSharePolicy.matchesPublishedReleaseKey(certificateHashes)
        val unsupportedCopy =
            AppSharePolicy.refusal(apkSha256 != null, splits, debugBuild, certificates.map { it.subjectX500Principal.name })

        return AppApkInfo(
            versionName, versionCode, debugBuild, sizeBytes, hash,
            certificateHashes, matchesReleaseKey, splits, unsupportedCopy,
        )
    }

    /**
     * Copies, verifies, cleans up and launches an Android chooser. Copying and hashing run on a
     * utility thread; chooser launch and [onResult] run on the main thread.
     */
    fun shareApk(
        activity: Activity,
        format: AppShareFormat = AppShareFormat.APK,
        onResult: (AppShareResult) -> Unit = {},
    ) {
        // The worker thread gets the application context for prepare, while the activity itself is
        // kept only for launchChooser on the main thread.
        val appContext = activity.applicationContext

        // A daemon thread does not keep the JVM process alive on its own.
        thread(name = "app-share", isDaemon = true) {
            // Catching Throwable turns any failure, errors included, into a Failed result, so
            // onResult is still called.
            val prepared = try {
                prepare(appContext, format)
            } catch (error: Throwable) {
                Log.w(TAG, "App share copy failed", error)
                Preparation.Done(
                    AppShareResult.Failed(
                        "The app package could not be prepared for sharing (${error.message})."
                    ),
                )
            }

            mainHandler.post {
                val result = when (prepared) {
                    is Preparation.Ready -> launchChooser(activity, prepared, format)
                    is Preparation.Done -> prepared.result
                }
                log(result, format)
                onResult(result)
            }
        }
    }

    /** Removes share copies older than [olderThanMs] and returns the policy's count. */
    fun cleanup(context: Context, olderThanMs: Long = 0L): Int =
        AppSharePolicy.cleanup(shareDir(context), System.currentTimeMillis(), olderThanMs)

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so copies older than 30 minutes are removed.
     */
    fun cleanupExpired(context: Context): Int = cleanup(context, 30 * 60 * 1000L)

    /**
     * Runs on the worker thread and returns Done for a refusal or Ready with the verified copy;
     * exceptions from copying reach the catch in shareApk.
     */
    private fun prepare(context: Context, format: AppShareFormat): Preparation {
        // Clean earlier share copies before making a new one.
        cleanup(context)

        val info = apkInfo(context)
        // A refusal returns before any file is written, and the Refused result carries the info
        // for logging.
        info.refusal?.let { return Preparation.Done(AppShareResult.Refused(it, info)) }

        // mkdirs has no effect when the directory already exists.
        val directory = shareDir(context).apply { mkdirs() }
        val destination = File(
            directory,
            AppSharePolicy.shareFileName(info.versionName, info.versionCode, format),
        )

        // The APK is reopened from sourceDir, and copyVerified gets the hash from apkInfo as the
        // expected value.
        FileInputStream(context.applicationInfo.sourceDir).use { source ->
            AppSharePolicy.copyVerified(source, destination, info.apkSha256)
        }

        // Schedule one delayed cleanup pass just after the 30-minute expiry window.
        mainHandler.postDelayed({ cleanupExpired(context) }, 30 * 60 * 1000L + 1_000L)

        return Preparation.Ready(info, destination)
    }

    private fun launchChooser(
        activity: Activity,
        prepared: Preparation.Ready,
        format: AppShareFormat,
    ): AppShareResult {
        // The activity can close while the worker copies; the copy is deleted because no chooser
        // will read it.
        if (activity.isFinishing || activity.isDestroyed) {
            prepared.file.delete()
            return AppShareResult.Failed("The screen closed before sharing started.")
        }

        // getUriForFile maps the cache file to a content URI under this package-derived authority.
        val authority = activity.packageName + ".appshare"
        val uri = FileProvider.getUriForFile(activity, authority, prepared.file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(format.mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, prepared.file.name)
            .putExtra(Intent.EXTRA_TEXT, shareText(prepared.info, format))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The ClipData copy of the URI lets FLAG_GRANT_READ_URI_PERMISSION reach the receiving app
        // through the chooser.
        send.clipData = ClipData.newUri(activity.contentResolver, prepared.file.name, uri)

        return try {
            activity.startActivity(
                Intent.createChooser(send, activity.getString(R.string.app_share_chooser)),
            )
            // Started only means the chooser opened; the copy remains until an expiry or pre-share
            // cleanup removes it.
            AppShareResult.Started(prepared.info, prepared.file.name)
        } catch (error: RuntimeException) {
            // Delete the copy and report only the exception's class name.
            prepared.file.delete()
            AppShareResult.Failed(
                "No app on this phone can share the package (${error::class.java.simpleName}).",
            )
        }
    }

    /**
     * For example, version 1.2 with code 12 and two signers gives "MeshLive 1.2 (12). APK SHA-256
     * <hash>. Signing certificate SHA-256 <a> / <b>."
     */
    internal fun shareText(info: AppApkInfo, format: AppShareFormat): String = buildString {
        append("MeshLive ${info.versionName} (${info.versionCode}). ")
        append("APK SHA-256 ${info.apkSha256}. ")
        append("Signing certificate SHA-256 ${info.signingCertSha256.joinToString(" / ")}.")
        // ZIP_RENAMED sends an .apk.zip file with a zip MIME type, so the recipient is told to
        // restore the .apk ending.
        if (format == AppShareFormat.ZIP_RENAMED) {
            append(" Rename the received file to end in .apk before installing.")
        }
    }

    private fun log(result: AppShareResult, format: AppShareFormat) {
        // Diagnostics are logged in debug builds only.
        if (!BuildConfig.DEBUG) return
        // Refused reads info with safe calls because that field is nullable there.
        val message = when (result) {
            is AppShareResult.Started ->
                "started | file=${result.fileName} | bytes=${result.info.sizeBytes} | " +
                    "sha256=${result.info.apkSha256} | releaseKey=${result.info.matchesPublishedReleaseKey}"
            is AppShareResult.Refused ->
                "refused | splits=${result.info?.splitCount} | debugBuild=${result.info?.debugBuild}"
            is AppShareResult.Failed -> "failed"
        }
        Log.i(
            TAG,
            "BENCHMARK app_share: result=$message | format=${format.name.lowercase()}",
        )
    }

    private fun shareDir(context: Context) = File(context.cacheDir, "app-share")

    /**
     * API 33 and later take the PackageInfoFlags overload; older releases use the int-flag form.
     */
    private fun packageInfo(context: Context): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        }

    private fun signingCertificates(packageInfo: PackageInfo): List<X509Certificate> {
        // Without signing info there are no certificates, so the fingerprint list and release-key
        // check see an empty list.
        val signers = packageInfo.signingInfo?.apkContentsSigners ?: return emptyList()
        val factory = CertificateFactory.getInstance("X.509")
        // Signers whose bytes do not parse as X.509 are dropped instead of failing apkInfo.
        return signers.mapNotNull { signer ->
            runCatching {
                factory.generateCertificate(ByteArrayInputStream(signer.toByteArray())) as X509Certificate
            }.getOrNull()
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Hands work from the worker to the main thread: Ready still needs the chooser, and Done
     * already holds the final result.
     */
    private sealed class Preparation {
        class Ready(
            val info: AppApkInfo,
            val file: File,
        ) : Preparation()

        class Done(
            val result: AppShareResult,
        ) : Preparation()
    }
}
