package com.example.bluetoothtest

/** Display helpers for certificate data. */
object CertificateText {
    /**
     * Shorten a `XX:XX:…` fingerprint to its leading and trailing pairs around an ellipsis, e.g.
     * `A1:B2:C3:D4 … E5:F6`. A value of 6 or fewer pairs is returned unchanged.
     */
    fun short_(fingerprint: String): String {
        // Splitting on ':' counts pairs; a value without colons is a single part and is returned
        // as is.
        val parts = fingerprint.split(':')
        if (parts.size <= 6) return fingerprint
        // Ten pairs keep pairs 1–4 and 9–10 and drop the middle four.
        return parts.take(4).joinToString(":") + " … " + parts.takeLast(2).joinToString(":")
    }
}
