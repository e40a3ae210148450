package com.example.bluetoothtest

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Blocking a contact from its sheet in the Contacts tab, and unblocking them from Settings → Blocked people. */
@RunWith(RobolectricTestRunner::class)
class BlockContactTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("contacts").toFile()
    private val cipher = AesGcmAtRestCipher { ByteArray(32) { 3 } }
    private val bea = IdentityFingerprint.fromPublicKey(generateEcKeyPair().public.encoded)

    @Before
    fun setUp() {
        val store = VerifiedContactStore(File(dir, IdentityVerification.FILE), cipher)
        val own = KeyPairSigningIdentity(generateEcKeyPair())
        IdentityVerification.install(store) { own }
        store.markVerified(bea, bea, "Bea", VerificationMethod.QR_SCAN)
        BlockedPeople.installForTest(BlockedPeopleStore(File(dir, BlockedPeople.FILE), cipher))
    }

    @After
    fun tearDown() {
        BlockedPeople.clearForWipe()
        IdentityVerification.clearForWipe()
    }

    private fun confirmLatestDialog() {
        val dialog = until { ShadowDialog.getLatestDialog() as? AlertDialog }
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aContactBlockedFromTheirSheetIsUnblockedFromBlockedPeople() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showTab(MainTab.CONTACTS)
        val list = main.findViewById<ListView>(R.id.contactsList)
        until { list.adapter?.takeIf { it.count == 1 } }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.contactRowInfoButton).performClick()
        val sheet = until { ShadowDialog.getLatestDialog() as? BottomSheetDialog }
        sheet.findViewById<View>(R.id.contactRowBlock)!!.performClick()
        confirmLatestDialog()
        until { BlockedPeople.isBlocked(app, bea).takeIf { it } }

        main.findViewById<View>(R.id.blockedPeopleButton).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BlockedPeopleActivity::class.java.name, opened.component!!.className)
        val blocked = Robolectric.buildActivity(BlockedPeopleActivity::class.java, opened).setup().get()
        val people = blocked.findViewById<ListView>(R.id.blockedList)
        until { people.adapter?.takeIf { it.count == 1 } }
        people.performItemClick(null, 0, 0)
        confirmLatestDialog()
        until { blocked.findViewById<View>(R.id.blockedEmptyView).takeIf { it.visibility == View.VISIBLE } }
        assertFalse(BlockedPeople.isBlocked(app, bea))
        assertTrue(people.adapter.isEmpty)
    }
}
