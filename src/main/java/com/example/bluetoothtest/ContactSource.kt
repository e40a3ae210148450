package com.example.bluetoothtest

/** How this contact was added: typed by hand, or verified in person. */
enum class ContactSource { MANUAL, VERIFIED }
