/*
 * Adapts the identity-verification core from IdentityVerification.get to the SecurityUi calls the
 * screens make. Peer ids arrive as 32-char hex and are parsed to NodeId. Fingerprints come from a
 * supplied hex value or from the peer's authenticated session. Core results are translated into UI
 * enums. Most methods turn bad input or exceptions into null, false, empty or a fallback outcome.
 * markVerified, storeProblem, resetVerifiedContacts, storeRetryDueInMs and watchStoreProblems call
 * the core without a wrapper, so its exceptions reach the caller. watchStoreProblems hands back
 * the function that must later be called to unsubscribe.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException

internal object CoreSecurityUi : SecurityUi {
    override val verificationAvailable: Boolean = true

    /**
     * No core reference is cached here; each call fetches it again with the given context.
     */
    private fun core(context: Context): IdentityVerification = IdentityVerification.get(context)

    // 32-hex → NodeId (null на кривом вводе).
    private fun nodeId(hex: String): NodeId? = runCatching {
        // 32 hex chars make 16 bytes after chunked(2); a wrong length fails require, a non-hex
        // char makes toInt(16) throw, and runCatching turns either into null.
        require(hex.length == 32)
        // toInt(16) then toByte wraps high values, e.g. "ff" gives 255 and then -1.
        NodeId.fromBytes(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    }.getOrNull()

    // null вместо падения, если идентичность недоступна.
    override fun ownFingerprint(context: Context): String? =
        runCatching { core(context).ownFingerprint().hex }
            .onFailure { Log.w("BluetoothVideo", "Identity unavailable for display: ${it.message}") }
            .getOrNull()

    /**
     * Returns a code only for a peer with an authenticated session fingerprint; bad hex, no
     * session or a throwing safetyCode all give null.
     */
    override fun safetyCode(context: Context, peerNodeIdHex: String): String? {
        val id = nodeId(peerNodeIdHex) ?: return null
        val ok = IdentityVerification.get(context)
        val fp = ok.authenticatedPeerFingerprint(id) ?: return null
        return runCatching { ok.safetyCode(fp) }.getOrNull()   // null при ошибке
    }

    // Payload для QR собирает ядро.
    // Имя — своё отображаемое из PeerLabel (если задано и не в режиме «не показывать»), иначе модель
    // устройства; если нормализация не удалась — пустое.
    override fun qrPayload(context: Context): String? =
        runCatching {
            // A blank local name, or audience NOBODY, drops to null so the device model is used
            // instead.
            val name = PeerLabelFeature.localName.takeUnless {
                it.isNullOrBlank() || PeerLabelFeature.audience == NamesAudience.NOBODY
            }
            val normalized = runCatching {
                // The name is cut to 32 chars before normalizing; a normalization exception yields
                // an empty name rather than failing the whole payload.
                IdentityQrCodec.normalizeName((name ?: Build.MODEL ?: "").take(32))
            }.getOrDefault("")
            // Any exception from the core here makes the whole payload null.
            core(context).qrPayload(normalized)
        }.getOrNull()

    override fun parseQr(payload: String): ScannedIdentity? =
        try {
            val id = IdentityQrCodec.parse(payload)
            ScannedIdentity(id.fingerprint.nodeId.toString(), id.fingerprint.hex, id.displayName)
        } catch (_: IllegalArgumentException) {
            null
        }

    @Throws(IOException::class)
    override fun markVerified(
        context: Context,
        peerNodeIdHex: String,
        fingerprintHex: String?,
        displayName: String,
        viaQr: Boolean,
        bvmid2Scan: Boolean,
    ): MarkVerifiedOutcome {
        // Unparsable peer hex is reported as having no authenticated session.
        val id = nodeId(peerNodeIdHex) ?: return MarkVerifiedOutcome.NO_AUTHENTICATED_SESSION

        val core = core(context)
        // An unparsable fingerprintHex is treated like a missing one and falls back to the session
        // fingerprint; only when both are missing is the result NO_AUTHENTICATED_SESSION.
        val fp = fingerprintHex
            ?.let { runCatching { IdentityFingerprint.fromHex(it) }.getOrNull() }
            ?: core.authenticatedPeerFingerprint(id)
            ?: return MarkVerifiedOutcome.NO_AUTHENTICATED_SESSION
        // Метод проверки по точке входа:
        //  • bvmid2Scan — QR_SCAN независимо от фича-флагов;
        //  • viaQr — через Bvmid1Policy с учётом флагов;
        //  • иначе — подтверждённый код безопасности.
        val method = when {
            bvmid2Scan -> VerificationMethod.QR_SCAN
            // For a scan of this kind the recorded method depends on the two naming flags at call
            // time.
            viaQr -> Bvmid1Policy.methodForScan(NamingFeatures.bvmid2On(), NamingFeatures.bvmid1CompatOn())
            else -> VerificationMethod.SAFETY_CODE_CONFIRMED
        }
        // A name that fails normalization is stored as empty instead of rejecting the
        // verification.
        val name = runCatching { IdentityQrCodec.normalizeName(displayName) }.getOrDefault("")
        val result = core.markVerified(id, fp, name, method)
        // The verified event is emitted before returning, and only for a VERIFIED result; other
        // results go straight to the translation below.
        if (result == MarkVerifiedResult.VERIFIED) {
            // Событие только на реально вошедшем VERIFIED.
            VerificationEvents.verified(id.toString(), fp.hex)
            return MarkVerifiedOutcome.VERIFIED
        }
        // Трансляция исходов ядра в исходы UI.
        return when (result) {
            MarkVerifiedResult.VERIFIED -> MarkVerifiedOutcome.VERIFIED
            MarkVerifiedResult.NO_AUTHENTICATED_SESSION -> MarkVerifiedOutcome.NO_AUTHENTICATED_SESSION
            MarkVerifiedResult.FINGERPRINT_MISMATCH -> MarkVerifiedOutcome.FINGERPRINT_MISMATCH
            MarkVerifiedResult.PREFIX_CONFLICT -> MarkVerifiedOutcome.PREFIX_CONFLICT
            MarkVerifiedResult.STORE_FULL -> MarkVerifiedOutcome.STORE_FULL
            MarkVerifiedResult.STORE_UNREADABLE -> MarkVerifiedOutcome.STORE_UNREADABLE
        }
    }

    override fun verificationState(context: Context, peerIdHex: String): ContactVerification {
        val id = nodeId(peerIdHex.lowercase()) ?: return ContactVerification.UNVERIFIED
        val core = core(context)
        // A peer with no authenticated session is shown as UNVERIFIED, never MISMATCH.
        val fp = core.authenticatedPeerFingerprint(id) ?: return ContactVerification.UNVERIFIED
        return when (core.verificationState(id, fp)) {
            VerificationState.VERIFIED -> ContactVerification.VERIFIED
            VerificationState.UNVERIFIED -> ContactVerification.UNVERIFIED
            VerificationState.MISMATCH -> ContactVerification.MISMATCH
            // Нечитаемое хранилище — защитное «непроверена».
            VerificationState.STORE_UNREADABLE -> ContactVerification.UNVERIFIED
        }
    }

    /**
     * Keys are node-prefix hex; blank names are skipped, and if two contacts share a prefix,
     * associate keeps the later one.
     */
    override fun contactNames(context: Context): Map<String, String> =
        runCatching {
            core(context).verifiedContacts()
                .filter { it.displayName.isNotBlank() }
                .associate { it.fingerprint.nodePrefixHex to it.displayName }
        }.getOrDefault(emptyMap())

    override fun contacts(context: Context): List<ContactEntry> =
        runCatching {
            core(context).verifiedContacts().map {
                ContactEntry(
                    fingerprintHex = it.fingerprint.hex,   // ключ действий (полный fp)
                    name = it.displayName,
                    verifiedAtMs = it.verifiedAtMs,
                    viaQr = it.method == VerificationMethod.QR_SCAN,
                )
            }
        }.getOrDefault(emptyList())

    override fun renameContact(
        context: Context,
        fingerprintHex: String,
        name: String,
    ): RenameOutcome {
        val fp = runCatching { IdentityFingerprint.fromHex(fingerprintHex) }.getOrNull()
            ?: return RenameOutcome.NOT_FOUND
        // Any exception from the core while reading or renaming gives UNAVAILABLE.
        return runCatching {
            // Имя не должно совпадать с именем другого проверенного контакта.
            val otherNames = core(context).verifiedContacts()
                .filter { it.fingerprint != fp }
                .map { it.displayName }
            if (ContactLabelUniqueness.conflict(name, otherNames) != null) return RenameOutcome.NAME_TAKEN

            when (core(context).rename(fp, name)) {
                RenameResult.RENAMED -> RenameOutcome.RENAMED
                RenameResult.NOT_FOUND -> RenameOutcome.NOT_FOUND
                RenameResult.INVALID_NAME -> RenameOutcome.INVALID_NAME
                RenameResult.STORE_UNREADABLE -> RenameOutcome.STORE_UNREADABLE
            }
        }.getOrDefault(RenameOutcome.UNAVAILABLE)
    }

    override fun forgetContact(context: Context, fingerprintHex: String): Boolean {
        val fp = runCatching { IdentityFingerprint.fromHex(fingerprintHex) }.getOrNull()
            ?: return false
        // An unparsable fingerprint or an exception during forget both report false.
        return runCatching { core(context).forget(fp) }.getOrDefault(false)
    }

    override fun storeProblem(context: Context): StoreProblem? =
        core(context).storeUnreadableCause()?.let {
            // No cause means no problem (null); a transient cause maps to TEMPORARY, any other to
            // CORRUPT.
            if (it.transient) StoreProblem.TEMPORARY else StoreProblem.CORRUPT
        }

    override fun resetVerifiedContacts(context: Context): Boolean = core(context).resetVerifiedContacts()

    override fun storeRetryDueInMs(context: Context): Long? = core(context).storeRetryDueInMs()

    override fun watchStoreProblems(context: Context, onProblem: () -> Unit): () -> Unit {
        val core = core(context)
        // The wrapper ignores the cause; the same instance is captured by the returned lambda so
        // removal matches what was added.
        val listener: (StoreUnreadableCause) -> Unit = { onProblem() }
        core.addStoreUnreadableListener(listener)
        // Возвращает отписку этого же слушателя.
        return { core.removeStoreUnreadableListener(listener) }
    }

    // null — стирание завершено или уже идёт; иначе сообщение о неполном стирании.
    override fun wipe(context: Context, panic: Boolean, confirmationText: String?): String? {
        val r = if (panic) {
            EmergencyWipe.panic(context)
        } else {
            // A missing confirmation text is passed as an empty string.
            EmergencyWipe.wipeConfirmed(context, confirmationText ?: "")
        }
        // Both a finished wipe and one already running return null; otherwise the core builds the
        // incomplete-wipe message.
        return if (r.alreadyRunning || r.complete) null else EmergencyWipe.incompleteMessage(r, context)
    }
}
