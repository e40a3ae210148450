/*
 * Builds a real store-forward node in a temporary folder and writes a short text file into its
 * Messaging v2 vault. The node is installed in the StoreForwardRuntime singleton by reflection, so
 * code that reads the runtime sees it. A grant for the file yields a content URI, which is checked
 * for authority, type, display name, size and bytes through the ContentResolver. After its scope
 * is revoked, the same URI must be refused.
 */
package com.example.bluetoothtest

import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Another app opens a received file through the v2open provider by the token of its grant; an unknown token finds nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProxyFileStorageManagerShadow::class])
class MessagingV2OpenProviderTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The private node field is opened by reflection, so the test can install its own node without
     * going through the runtime's own startup.
     */
    private val runtimeNode = StoreForwardRuntime::class.java.getDeclaredField("node").apply { isAccessible = true }

    /**
     * Clears the shared runtime after each test, so the installed node does not leak into later
     * tests.
     */
    @After
    fun tearDown() = StoreForwardRuntime.clearForWipe()

    @Test
    fun servesAGrantedFileByItsTokenAndRefusesAnUnknownToken() {
        // The cipher lambda hands back this same 32-byte key on every call.
        val key = ByteArray(32) { 9 }
        val node = StoreForwardNode.open(
            root = folder.newFolder("node"),
            identity = KeyPairSigningIdentity(generateEcKeyPair()),
            mailbox = SoftwareMailboxKey(generateEcKeyPair()),
            cipher = AesGcmAtRestCipher { key },
            limits = StoreForwardLimits(),
            messagingV2 = MessagingV2Setup(MessagingV2Limits()),
        )
        runtimeNode.set(StoreForwardRuntime, node)
        val text = "Meet at the north gate at noon.\n".toByteArray()
        val vault = node.v2!!.vault
        // The vault entry is created with the exact byte length before the text is written from
        // offset 0.
        val id = vault.create("peer", text.size.toLong())
        vault.writeBlocks(id, 0, text)

        // The grant is tied to the scope "thread", which revokeScope ends at the close of the
        // test; the !! expects a grant for a file that exists.
        val granted = MessagingV2Opens.grantFor(app, id, "plan.txt", Presentation.FILE, "thread")!!
        val resolver = app.contentResolver
        assertEquals("org.salvechat.app.v2open", granted.uri.authority)
        // The expected type is text/plain for the plan.txt name given to the grant.
        assertEquals("text/plain", resolver.getType(granted.uri))
        resolver.query(granted.uri, null, null, null, null)!!.use { row ->
            row.moveToFirst()
            assertEquals("plan.txt", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(text.size.toLong(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals(String(text), resolver.openInputStream(granted.uri)!!.use { String(it.readBytes()) })

        // Same authority and path shape as a real grant, but with a token that was never issued.
        val unknown = Uri.parse("content://org.salvechat.app.v2open/f/${"0".repeat(32)}/plan.txt")
        // An unknown token gives no row to a query and FileNotFoundException to an open.
        assertNull(resolver.query(unknown, null, null, null, null))
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(unknown) }
        // A revoked grant is refused like an unknown one.
        MessagingV2Opens.revokeScope(app, "thread")
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(granted.uri) }
    }
}
