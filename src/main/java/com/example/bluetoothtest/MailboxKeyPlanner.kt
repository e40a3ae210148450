package com.example.bluetoothtest

/**
 * Decides how the local mailbox key is obtained from the recorded key kind and
 * whether each kind of key loads. A recorded key that does not load leads to
 * a reset.
 */
object MailboxKeyPlanner {
    const val KIND_KEYSTORE = "keystore"
    const val KIND_SOFTWARE = "software"

    fun plan(
        recordedKind: String?,
        keystoreKeyLoads: Boolean,
        softwareKeyLoads: Boolean,
    ): MailboxKeyAction = when {
        // No recorded kind means first use, so a key is created whatever loads.
        recordedKind == null -> MailboxKeyAction.CREATE
        recordedKind == KIND_KEYSTORE && keystoreKeyLoads -> MailboxKeyAction.USE_KEYSTORE
        // An unknown recorded kind, or a recorded key that fails to load, resets even if the other
        // kind loads.
        recordedKind == KIND_SOFTWARE && softwareKeyLoads -> MailboxKeyAction.USE_SOFTWARE
        else -> MailboxKeyAction.RESET_AND_CREATE
    }
}
