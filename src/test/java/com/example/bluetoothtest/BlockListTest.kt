package com.example.bluetoothtest

import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockListTest {
    private val dir: File = Files.createTempDirectory("blocked").toFile()
    private val file = File(dir, "blocked-people.bin")
    private val key = ByteArray(32) { 5 }
    private val cipher = AesGcmAtRestCipher { key }

    private fun fingerprint(seed: Int) = IdentityFingerprint.fromBytes(ByteArray(32) { (seed + it).toByte() })

    @Test
    fun blockingSurvivesReopenAndUnblockingLiftsIt() {
        val person = fingerprint(1)
        val store = BlockedPeopleStore(file, cipher)
        assertEquals(BlockResult.BLOCKED, store.add(person))
        assertEquals(BlockResult.ALREADY_BLOCKED, store.add(person))
        // A fresh store reads the sealed file back.
        val reopened = BlockedPeopleStore(file, AesGcmAtRestCipher { key })
        assertTrue(reopened.contains(person))
        assertTrue(reopened.containsNode(person.nodeId))
        assertFalse(reopened.contains(fingerprint(2)))
        assertTrue(reopened.remove(person))
        assertFalse(reopened.remove(person))
        assertFalse(BlockedPeopleStore(file, cipher).contains(person))
    }

    @Test
    fun anUnreadableListFailsOpenRefusesWritesAndCanBeReset() {
        val person = fingerprint(3)
        BlockedPeopleStore(file, cipher).add(person)
        val before = file.readBytes()
        val reasons = mutableListOf<String>()
        // Sealed under another key, the list cannot be opened.
        val store = BlockedPeopleStore(file, AesGcmAtRestCipher { ByteArray(32) }, onUnreadable = { reasons += it })
        assertTrue(store.isUnreadable())
        assertFalse(store.contains(person))
        assertEquals(BlockResult.STORE_UNREADABLE, store.add(fingerprint(4)))
        assertTrue(before.contentEquals(file.readBytes()))
        assertEquals(1, reasons.size)
        assertTrue(store.reset())
        assertFalse(store.isUnreadable())
        assertEquals(BlockResult.BLOCKED, store.add(fingerprint(4)))
    }

    @Test
    fun theHandshakeGateRefusesABlockedPeerAndAKeyThatIsNotItsNode() {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        val person = IdentityFingerprint.fromPublicKey(key)
        try {
            PersonPolicy.installForTest(setOf(person))
            val refused = assertThrows(SecurityException::class.java) { PeerIdentityGate.admit(person.nodeId, key) }
            assertFalse(refused is IdentityMismatchException)
            PersonPolicy.resetForTest()
            assertEquals(person, PeerIdentityGate.admit(person.nodeId, key))
            assertEquals(person, PeerIdentityGate.authenticated(person.nodeId))
            assertThrows(IdentityMismatchException::class.java) { PeerIdentityGate.admit(fingerprint(9).nodeId, key) }
        } finally {
            PersonPolicy.resetForTest()
            PeerIdentityGate.clearForWipe()
        }
    }
}
