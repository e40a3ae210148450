/*
 * Holds the BMH3 handshake switches: the enabled flag, read live from the feature catalog on each
 * access, and three debug values that configureDebug sets together. They are volatile so other
 * threads see new values, and private setters keep configureDebug the only writer.
 */
package com.example.bluetoothtest

/** Switches for the BMH3 handshake. */
object Bmh3Feature {
    const val PREF = "experimental_bmh3"
    const val EXTRA = "test_bmh3"
    const val EXTRA_CONTACTS_ONLY = "test_bmh3_contacts_only"
    const val EXTRA_ONLY = "test_bmh3_only"
    const val EXTRA_TEST_LEASE = "test_bmh3_test_lease"
    @Volatile var contactsOnly: Boolean = false
        private set
    @Volatile var only: Boolean = false
        private set
    /**
     * Null unless configureDebug received a valid 64-digit hex string.
     */
    @Volatile var testLeaseKey: ByteArray? = null
        private set
    /** Whether the BMH3 feature is enabled in the feature catalog. */
    val enabled: Boolean
        get() = FeatureCatalog.isEnabled(ConnectivityFeatures.bmh3.id)

    fun configureDebug(only: Boolean, contactsOnly: Boolean, testLeaseHex: String?) {
        this.only = only
        this.contactsOnly = contactsOnly
        // Accepts exactly 64 hex digits of either case, decoded pairwise into 32 bytes, so "0a"
        // gives first byte 10; null input or any other length or character clears the key to null.
        testLeaseKey = testLeaseHex
            ?.takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F' } }
            ?.let { hex -> ByteArray(32) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16).toByte() } }
    }
}
