package com.example.bluetoothtest

/**
 * Platform side of [AwareAttachCoordinator].
 */
interface AwareAttachPort<S> {
    /** Whether the device is already attached by anyone; null if unknown. */
    fun deviceAttachedByAnyone(): Boolean?

    /** A failure that prevents attaching, or null to attach. */
    fun precheck(): AttachFailure?

    /** Starts an attach tagged with [token]. */
    fun startAttach(token: Long)

    fun registerReceivers()

    fun unregisterReceivers()

    fun closeSession(session: S)

    /**
     * The coordinator relies on this to drop the pending attach timeout posted under the same tag.
     */
    fun cancel(tag: Any)

    fun postDelayed(tag: Any, delayMs: Long, block: () -> Unit)

    fun post(block: () -> Unit)

    fun log(line: String)
}
