package com.example.bluetoothtest

/**
 * The lease-minting gate for verification sessions.
 */
object QrLeaseRule {
    /**
     * Outside a verification session leasing is always allowed; inside one,
     * only when the visit permits a lease for `peer`.
     */
    fun allowed(
        verificationSession: Boolean,
        visit: MeetVisit,
        peer: IdentityFingerprint,
    ): Boolean = !verificationSession || visit.mayLease(peer)
}
