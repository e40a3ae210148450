package com.example.bluetoothtest

/**
 * Display-lifecycle observer, implemented by the owner of the code.
 */
interface QrDisplayEvents {
    /** A scanner's connection committed the code. */
    fun onScanCompleted(peer: IdentityFingerprint)

    /** A consumed code's tag was presented again. */
    fun onReuseAlert()

    /** replaced / left / expired / id changed / attempt cap. */
    fun onCodeEnded(reason: String)

    companion object {
        val NONE =
            object : QrDisplayEvents {
                override fun onScanCompleted(peer: IdentityFingerprint) {}

                override fun onReuseAlert() {}

                override fun onCodeEnded(reason: String) {}
            }
    }
}
