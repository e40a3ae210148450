package com.example.bluetoothtest

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Verifying a contact: scan another phone's code, mark it verified; a code with another key shows the mismatch. */
@RunWith(RobolectricTestRunner::class)
class VerifyContactActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("verified").toFile()
    private val other = generateEcKeyPair()
    private val otherFingerprint = IdentityFingerprint.fromPublicKey(other.public.encoded)

    @Before
    fun setUp() {
        IdentityVerification.install(
            VerifiedContactStore(File(dir, IdentityVerification.FILE), AesGcmAtRestCipher { ByteArray(32) { 7 } }),
            KeyPairSigningIdentity(generateEcKeyPair()).let { { it } },
        )
        // The other phone proved its key in a handshake in this process.
        PeerIdentityGate.admit(otherFingerprint.nodeId, other.public.encoded)
    }

    @After
    fun tearDown() = IdentityVerification.clearForWipe()

    /** Idles the main looper until [done], while the screen's worker thread finishes its part. */
    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun scanAndMark(code: String): VerifyContactActivity {
        val activity = Robolectric.buildActivity(VerifyContactActivity::class.java).setup().get()
        activity.onScanned(code)
        until { activity.findViewById<View>(R.id.verifySessionCard).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.verifyMarkButton).performClick()
        return activity
    }

    @Test
    fun scanningAnotherPhonesCodeAndMarkingItAddsAVerifiedContact() {
        // The app starts with bvmid2 alone, which counts a scanned v1 code as a confirmed safety
        // code; with the v1 compatibility on (a test launch's extra) the scan stays a QR scan.
        FeatureCatalog.refresh(true, { if (it == NamingFeatures.BVMID1_COMPAT.benchmarkExtra) true else null }, { null })
        // The code the other phone's own identity shows.
        val code = IdentityQrCodec.encode(IdentityQrPayload(otherFingerprint, "Bea"))
        val activity = scanAndMark(code)
        until { SecurityUiBackend.current.contacts(app).isNotEmpty() }

        val contact = SecurityUiBackend.current.contacts(app).single()
        assertEquals(otherFingerprint.hex, contact.fingerprintHex)
        assertEquals("Bea", contact.name)
        val state = activity.findViewById<TextView>(R.id.verifyStateText)
        until { state.text.toString() == activity.getString(R.string.verify_state_verified) }
    }

    @Test
    fun aCodeWithAnotherKeyForTheConnectedPhoneShowsTheMismatch() {
        // Same node id (the first 16 bytes), another key.
        val forged = IdentityFingerprint.fromBytes(otherFingerprint.bytes().also { it[31] = (it[31] + 1).toByte() })
        val activity = scanAndMark(IdentityQrCodec.encode(IdentityQrPayload(forged, "Bea")))
        until { activity.findViewById<View>(R.id.verifyMismatchBanner).visibility == View.VISIBLE }
        assertTrue(SecurityUiBackend.current.contacts(app).isEmpty())
    }
}
