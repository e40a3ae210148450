package com.example.bluetoothtest

/** Device policy: one long-lived LE CoC listener per role, leased to the current session. */
data object SharedLeCocListener : DevicePolicyEffect {
    /**
     * Fixed text, the same for every role and state.
     */
    override fun describe(): String = "one long-lived LE CoC listener per role with session leases"
}
