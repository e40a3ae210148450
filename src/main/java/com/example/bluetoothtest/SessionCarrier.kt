package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Carrier over a secure session. Closing runs the close action once and then, if asked,
 * closes the link as well.
 */
class SessionCarrier(final override val kind: CarrierKind,
                     final override val label: String,
                     override val link: SecureBluetoothSession,
                     final override val liveness: CarrierLivenessPolicy,
                     private val closesLink: Boolean = true,
                     private val closeAction: () -> Unit
) : Carrier {
    private val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first caller run the close steps, even across threads.
        if (!closed.compareAndSet(false, true)) return
        // A failing close action is swallowed so the link is still closed.
        runCatching(closeAction)
        if (closesLink) runCatching { link.close() }
    }
}
