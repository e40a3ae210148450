package com.example.bluetoothtest

/**
 * What to do about the local mailbox key. The planner is pure policy; the
 * probe results are fed in by the caller.
 */
enum class MailboxKeyAction {
    /** The recorded Keystore key loads; keep using it. */
    USE_KEYSTORE,
    /** The recorded software key loads; keep using it. */
    USE_SOFTWARE,
    /** No key kind is recorded yet: create a key and record its kind. */
    CREATE,
    /** The recorded key did not load: reset and create a new key. */
    RESET_AND_CREATE,
}
