package com.example.bluetoothtest

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest

/**
 * About screen (`activity_about`), opened from the settings' About row: the app's version, the
 * SHA-256 fingerprint of the certificate this copy was signed with (to compare with the published
 * one before trusting a copy received from someone nearby), a button that copies it, and the note
 * that the app works without the internet.
 */
class AboutActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.aboutVersionText).text =
            getString(R.string.about_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val fingerprint = signingFingerprint(this)
        findViewById<TextView>(R.id.aboutSigningText).text =
            fingerprint?.let(CertificateText::short_) ?: getString(R.string.about_signing_unknown)
        findViewById<TextView>(R.id.aboutCopyButton).apply {
            isEnabled = fingerprint != null
            setOnClickListener { if (fingerprint != null) copy(fingerprint) }
        }
        findViewById<View>(R.id.aboutBackButton).setOnClickListener { finish() }
    }

    private fun copy(fingerprint: String) {
        // The whole fingerprint is copied; the screen shows the shortened form.
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.about_signing), fingerprint))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** Uppercase colon-separated SHA-256 of an encoded signing certificate. */
        fun certificateFingerprint(cert: ByteArray): String =
            AppSharePolicy.fingerprint(MessageDigest.getInstance("SHA-256").digest(cert))

        /** The fingerprint of the current signing certificate, or null when it cannot be read. */
        internal fun signingFingerprint(context: Context): String? = runCatching {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            }
            // The last entry of the history is the certificate that signs this copy now.
            info.signingInfo?.signingCertificateHistory?.lastOrNull()?.toByteArray()
                ?.let(::certificateFingerprint)
        }.getOrNull()
    }
}
