/*
 * Immutable values for one message bubble; as a data class, equality, hashing and copy come from
 * all twelve fields.
 */
package com.example.bluetoothtest

data class BubbleModel(
    val key: String,
    val messageId: String?,
    val incoming: Boolean,
    val text: String,
    val timeText: String,
    val state: StateView?,
    val stateCaption: String?,
    val card: AttachmentCardModel?,
    val legacy: Boolean,
    val canRetry: Boolean,
    /** Disappearing-message line, or null. */
    val disappears: String?,
    val sentAtMs: Long,
)
