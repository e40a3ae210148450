package com.example.bluetoothtest

import java.io.Closeable
import java.util.UUID

/** A receiver's endpoint session and stream opener for one stream epoch. */
internal class BroadcastGroupReceiverSession(
    val streamId: UUID,
    val epoch: Long,
    val endpoint: EndToEndVideoSession,
    val streamOpener: EndToEndContentOpener
) : Closeable {
    /**
     * The stream opener is closed first, then the endpoint session.
     */
    override fun close() {
        streamOpener.close()
        endpoint.close()
    }
}
