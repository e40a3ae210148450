/*
 * Declares the contact and identity operations the security screens call. They cover listing,
 * naming, renaming and forgetting contacts, checking and watching the store for problems, and
 * getting the own fingerprint, safety code and QR payload. They also cover reading and marking
 * verification, and wiping.
 */
package com.example.bluetoothtest

import android.content.Context
import java.io.IOException

interface SecurityUi {
    fun contacts(context: Context): List<ContactEntry>

    fun contactNames(context: Context): Map<String, String>

    fun renameContact(context: Context, fingerprintHex: String, name: String): RenameOutcome

    fun forgetContact(context: Context, fingerprintHex: String): Boolean

    fun resetVerifiedContacts(context: Context): Boolean

    fun storeProblem(context: Context): StoreProblem?

    fun storeRetryDueInMs(context: Context): Long?

    /** Watches the store for problems, calling onProblem; returns the function that stops watching. */
    fun watchStoreProblems(context: Context, onProblem: () -> Unit): (() -> Unit)

    fun ownFingerprint(context: Context): String?

    fun safetyCode(context: Context, peerNodeIdHex: String): String?

    fun qrPayload(context: Context): String?

    fun verificationState(context: Context, peerIdHex: String): ContactVerification

    val verificationAvailable: Boolean

    @Throws(IOException::class)
    fun markVerified(
        context: Context,
        peerNodeIdHex: String,
        fingerprintHex: String?,
        displayName: String,
        viaQr: Boolean,
        bvmid2Scan: Boolean = false
    ): MarkVerifiedOutcome

    /**
     * parseQr is the only method that takes no Context; it works from the payload string alone.
     */
    fun parseQr(payload: String): ScannedIdentity?

    fun wipe(context: Context, panic: Boolean, confirmationText: String?): String?
}
