/*
 * Builds a display model for a message's file attachment, or returns null when the message has
 * none. The transfer state chooses the status text, progress and download label. A stored file
 * with an action policy then gains preview or open, plus save. An outgoing send that is waiting or
 * sending gains cancel. The icon comes from the policy's sniffed category when there is one, and
 * otherwise from the attachment's presentation.
 */
package com.example.bluetoothtest

/**
 * File-card model builder. Pure: all label resolution (sizes, percentages)
 * happens here against [ThreadText] at build time.
 */
object AttachmentCards {
    fun build(
        message: ThreadMessage,
        state: OwnMessageState?,
        inputs: CardInputs,
        peerName: String,
        text: ThreadText,
    ): AttachmentCardModel? {
        val att = message.attachment ?: return null
        val tap = ArrayList<CardAction>()
        var status: String? = null
        var progress: Float? = null
        var downloadLabel: String? = null
        val size = FileSizeText.of(att.totalSize)
        // STORED and COMPLETE both count as a local copy, and only then are preview, open and save
        // offered.
        val stored = att.state == FileState.STORED || att.state == FileState.COMPLETE
        when (att.state) {
            FileState.AWAITING_APPROVAL -> {
                tap.add(CardAction.DOWNLOAD)
                downloadLabel = text.get("mv2_ui_file_download", size)
            }
            FileState.DOWNLOADING -> {
                tap.add(CardAction.CANCEL)
                // Progress is clamped to 0..1 and stays null when no progress is given, in which
                // case the percentage reads 0; for example, 0.426 shows 42, because toInt
                // truncates.
                progress = inputs.progress?.coerceIn(0f, 1f)
                status = if (inputs.peerNearby) {
                    text.get("mv2_ui_file_downloading", ((progress ?: 0f) * 100).toInt())
                } else {
                    text.get("mv2_ui_file_waiting_for", peerName)
                }
            }
            FileState.DAMAGED -> status = text.get("mv2_ui_file_damaged", peerName)
            FileState.UNAVAILABLE -> status = text.get("mv2_ui_file_unavailable")
            FileState.STORED, FileState.COMPLETE -> Unit
        }
        // Holds the single tap target, and preview takes precedence over open when both are
        // allowed.
        var openable: CardAction? = null
        var warn = WarnLevel.NONE
        val policy = inputs.actions
        if (stored && policy != null) {
            if (policy.canPreview) {
                tap.add(CardAction.SHOW_PICTURE)
                openable = CardAction.SHOW_PICTURE
            } else if (policy.canOpen) {
                tap.add(CardAction.OPEN)
                openable = CardAction.OPEN
            }
            tap.add(CardAction.SAVE)
            warn = policy.saveWarning
        }
        // Own file sends that are still waiting or sending can be cancelled.
        if (message.direction == MessageDirection.OUT &&
            (state == OwnMessageState.WAITING || state == OwnMessageState.SENDING)) {
            tap.add(CardAction.CANCEL)
        }
        // The sniffed category wins over the declared presentation, and any category not listed
        // here falls back to FILE.
        val icon = when (inputs.actions?.iconCategory) {
            SniffCategory.PICTURE -> CardIcon.PICTURE
            SniffCategory.VIDEO -> CardIcon.VIDEO
            SniffCategory.AUDIO -> CardIcon.AUDIO
            SniffCategory.PDF, SniffCategory.TEXT, SniffCategory.OFFICE -> CardIcon.DOCUMENT
            null -> when (att.presentation) {
                Presentation.PICTURE -> CardIcon.PICTURE
                Presentation.VIDEO -> CardIcon.VIDEO
                Presentation.VOICE -> CardIcon.AUDIO
                Presentation.FILE -> CardIcon.FILE
            }
            else -> CardIcon.FILE
        }
        return AttachmentCardModel(
            icon = icon, name = att.name, sizeText = size, status = status, progress = progress,
            actions = tap, tap = openable, downloadLabel = downloadLabel,
            saveWarning = warn,
        )
    }
}
