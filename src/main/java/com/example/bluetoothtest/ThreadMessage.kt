package com.example.bluetoothtest

/**
 * One Messaging v2 message of a thread, in either direction, as [ThreadStore] keeps it.
 * The delivery stamps, the timer and the not-sent mark change as receipts and events arrive;
 * a stamp of 0 means "not yet".
 */
class ThreadMessage(
    val direction: MessageDirection,
    /** The peer's node id as hex. */
    val peerNode: String,
    val messageIdHex: String,
    val kind: V2Kind,
    /** The author's clock when the message was written. */
    val createdMs: Long,
    /** This device's clock when the message was added here. */
    val arrivalMs: Long,
    val flags: Int,
    val body: ByteArray,
    val attachment: AttachmentInfo? = null,
    val disappearSeconds: Int = 0,
    val replyToHex: String? = null,
    /** The bundles that carried this message, newest last. */
    val bundleIds: MutableList<String> = mutableListOf(),
    @Volatile var deliveredAtMs: Long = 0L,
    @Volatile var downloadedAtMs: Long = 0L,
    @Volatile var readAtMs: Long = 0L,
    @Volatile var notSent: Boolean = false,
    @Volatile var disappearAtMs: Long = 0L,
    /** The sender's timer was below the floor and was raised to it. */
    val timerRaised: Boolean = false,
) {
    /** Store key and record file name: one message per direction, peer and message id. */
    val id: String get() = "${direction.name.lowercase()}-$peerNode-$messageIdHex"

    /** Where the message sorts in its thread: sent time for ours, arrival time for theirs. */
    val displayMs: Long get() = if (direction == MessageDirection.OUT) createdMs else arrivalMs

    val text: String get() = String(body, Charsets.UTF_8)

    val delivered: Boolean get() = deliveredAtMs != 0L
    val downloaded: Boolean get() = downloadedAtMs != 0L
    val read: Boolean get() = readAtMs != 0L
}
