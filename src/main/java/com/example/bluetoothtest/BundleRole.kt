package com.example.bluetoothtest

/*
 * Who a stored bundle is kept for.
 */
enum class BundleRole {
    /*
     * Authored here.
     */
    OWN,

    /*
     * Addressed here.
     */
    INBOX,

    /*
     * Held for another recipient.
     */
    FOREIGN,
}
