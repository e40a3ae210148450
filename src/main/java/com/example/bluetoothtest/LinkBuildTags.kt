package com.example.bluetoothtest

/**
 * Build tags known to the link layer, shared across threads.
 */
object LinkBuildTags {
    /** This device's own build tag. */
    @Volatile var local: BuildTag? = null

    @Volatile var build: BuildTag? = null

    /** Receives the tags passed to [report]; anything it throws is swallowed. */
    @Volatile var sink: ((BuildTag) -> Unit)? = null

    internal fun report(tag: BuildTag) {
        // With no sink the tag is dropped; sink exceptions never reach the caller.
        runCatching { sink?.invoke(tag) }
    }
}
