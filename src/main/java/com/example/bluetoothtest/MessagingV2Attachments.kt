/*
 * Sends a PreparedAttachment by passing its fields unchanged to MessagingV2Engine.sendFile and
 * returning the ThreadMessage it produces. When not given, no reply target is set and
 * disappearSeconds is 0.
 */
package com.example.bluetoothtest

object MessagingV2Attachments {

    fun send(
        engine: MessagingV2Engine,
        contact: NodeId,
        prepared: PreparedAttachment,
        replyTo: ByteArray? = null,
        disappearSeconds: Int = 0,
    ): ThreadMessage = engine.sendFile(
        contact = contact,
        source = prepared.open,
        size = prepared.size,
        presentation = prepared.presentation,
        name = prepared.name,
        mime = prepared.mime,
        width = prepared.width,
        height = prepared.height,
        durationMs = prepared.durationMs,
        thumbnail = prepared.thumbnail,
        disappearSeconds = disappearSeconds,
        replyTo = replyTo,
    )
}
