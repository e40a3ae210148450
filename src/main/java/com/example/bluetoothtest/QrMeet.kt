package com.example.bluetoothtest

/**
 * Process-wide QR-meet state: the displayed code, the meet session and the
 * visit.
 */
object QrMeet {
    /** The displayed code's state machine ([QrCodeDisplay]). */
    val display = QrCodeDisplay()

    val session = MeetSession()

    val visit = MeetVisit()

    /** Called with the peer whose lease was stored. */
    @Volatile
    var onLeaseStored: ((IdentityFingerprint) -> Unit)? = null
}
