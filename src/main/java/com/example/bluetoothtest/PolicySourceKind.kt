package com.example.bluetoothtest

/** Where a [PolicySource] lives. */
enum class PolicySourceKind { AOSP_SOURCE, AOSP_COMMIT, API_REFERENCE, PLATFORM_DOC, CDD, VENDOR_DOC, GOOGLE_OPEN_SOURCE, BLUETOOTH_SPEC }
