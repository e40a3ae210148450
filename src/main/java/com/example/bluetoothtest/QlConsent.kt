/*
 * Applies a user's recognise answer to a meet visit, storing the answer when the vault is usable,
 * and holds a switch that only debug builds can turn off.
 */
package com.example.bluetoothtest

object QlConsent {

    @Volatile
    var enabled: Boolean = true
        set(value) {
            // Outside debug builds, any assignment stores true.
            field = value || !BuildConfig.DEBUG
        }

    fun applyAnswer(
        recognise: Boolean,
        vaultUsable: Boolean,
        write: (Boolean) -> Unit
    ): Boolean {
        if (!vaultUsable) return recognise
        // A write that throws makes the result false, even when the answer was yes.
        val stored = runCatching { write(recognise) }.isSuccess
        return stored && recognise
    }

    fun confirmScan(
        visit: MeetVisit,
        peer: IdentityFingerprint,
        recognise: Boolean?,
        vaultUsable: Boolean,
        visitToken: Long? = null,
        write: (Boolean) -> Unit
    ): Boolean {
        // With no answer given, offering stays allowed.
        val mayOffer = if (recognise != null) applyAnswer(recognise, vaultUsable, write) else true
        visit.confirm(peer, mayOffer, visitToken)
        return mayOffer
    }
}
