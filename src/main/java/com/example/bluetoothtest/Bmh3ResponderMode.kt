package com.example.bluetoothtest

/** How a responder treats initiators whose contact tag it does not recognise. */
enum class Bmh3ResponderMode {
    /** Every initiator gets the responder-first order. */
    EVERYONE,
    /** Only a matched contact tag gets responder-first; others must speak first. */
    CONTACTS_ONLY
}
