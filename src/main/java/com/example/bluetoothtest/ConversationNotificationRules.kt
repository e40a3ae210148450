package com.example.bluetoothtest

/**
 * The POLICY of conversation notifications, pure and Android-free.
 *
 * Every decision here is a function of plain values so it can be tested without a device: what
 * a message is allowed to reveal on a notification, what that notification is, when posting is
 * already wrong, and which tier the post goes through.
 */
object ConversationNotificationRules {
    /** How much of a message's text a notification repeats. */
    const val PREVIEW_CHARS = 80

    /** Reduces one unread thread message to its kind, its text and whether it is timed. */
    fun unreadOf(message: ThreadMessage): UnreadSummary {
        // Any positive disappearSeconds marks the message as timed. A timed message never gets a
        // notification preview.
        val timed = message.disappearSeconds > 0
        return when (message.kind) {
            V2Kind.TEXT -> UnreadSummary(UnreadKind.TEXT, message.text, timed)
            V2Kind.ATTACHMENT -> UnreadSummary(
                when (message.attachment?.presentation) {
                    Presentation.PICTURE -> UnreadKind.PICTURE
                    Presentation.VIDEO -> UnreadKind.VIDEO
                    Presentation.VOICE -> UnreadKind.VOICE
                    else -> UnreadKind.FILE
                },
                text = "",
                timed = timed,
            )
            else -> UnreadSummary(UnreadKind.OTHER, text = "", timed = timed)
        }
    }

    /**
     * A label fit to put on a notification title, or null when it is blank or contains a run of
     * hex digits that may be key material.
     */
    fun safeLabel(label: String?): String? {
        val out = label?.trim().orEmpty()
        if (out.isEmpty()) return null
        // Eight or more consecutive hex digits reject the whole label. For example, "Bob deadbeef"
        // gives null, while "1234567" passes.
        if (Regex("[0-9a-fA-F]{8,}").containsMatchIn(out)) return null
        // The label is capped at 60 characters, counted after trimming.
        return out.take(60)
    }

    /** The notification for a conversation's unread messages, or null when there are none. */
    fun content(
        label: String?,
        unread: List<UnreadSummary>,
        legacyUnread: Int,
        namesOnLockScreen: Boolean,
        appTitle: String,
        text: ThreadText,
    ): NotificationContent? {
        // Legacy unread messages only add to the count. They carry no summary, so they can never
        // be previewed.
        val count = unread.size + legacyUnread
        if (count <= 0) return null
        val nameOk = safeLabel(label)
        val publicText = if (count == 1) {
            text.get("mv2_ui_notify_new_message")
        } else {
            text.get("mv2_ui_notify_new_messages", count)
        }
        // The lock-screen title shows the name only when the setting allows it and the label
        // passed safeLabel. Otherwise it shows the app title.
        val publicTitle = if (namesOnLockScreen && nameOk != null) nameOk else appTitle
        // Only a single new v2 message may be previewed; several, or any legacy ones, are not.
        val one = if (count == 1 && legacyUnread == 0) unread.single() else null
        // A blank or rejected label also drops the preview, so message content is never paired
        // with just the app title.
        val shown = if (nameOk != null && one != null) preview(one, text) else null
        return NotificationContent(
            title = nameOk ?: appTitle,
            text = shown ?: publicText,
            publicTitle = publicTitle,
            publicText = publicText,
            count = count,
            showsText = shown != null && one?.kind == UnreadKind.TEXT,
            markReadAllowed = shown != null && one?.kind == UnreadKind.TEXT,
        )
    }

    /** While the app is in the foreground, the conversation that is open is not notified about. */
    fun suppressed(appForeground: Boolean, threadOpen: Boolean): Boolean =
        appForeground && threadOpen

    /**
     * The preview a notification is allowed, or null for timed messages, blank text and kinds
     * without a preview. Text is trimmed, its whitespace collapsed and capped; other kinds only
     * get a kind label.
     */
    private fun preview(item: UnreadSummary, text: ThreadText): String? {
        if (item.timed) return null
        return when (item.kind) {
            UnreadKind.TEXT -> {
                // Runs of whitespace collapse to one space before the 80-character cap. For
                // example, "  hi\n\nthere " becomes "hi there", and all-blank text gives null.
                item.text.trim().replace(Regex("\\s+"), " ").takeIf { it.isNotEmpty() }
                    ?.take(PREVIEW_CHARS)
            }
            UnreadKind.PICTURE -> text.get("mv2_ui_preview_photo")
            UnreadKind.VIDEO -> text.get("mv2_ui_preview_video")
            UnreadKind.VOICE -> text.get("mv2_ui_preview_voice")
            UnreadKind.FILE -> text.get("mv2_ui_preview_file")
            else -> null
        }
    }

    /**
     * What one refresh does to the notification tray. This is the WHOLE decision, kept here
     * rather than in the service so that "cancel the conversation being read, even when its
     * alert is off" is a property that can be asserted without a Context.
     */
    fun plan(
        content: NotificationContent?,
        suppressed: Boolean,
        enabled: Boolean,
        alert: Boolean,
        active: Boolean,
    ): NotifyPlan = when {
        // This check comes before enabled, so an empty or suppressed conversation is cancelled
        // even when notifications are off.
        content == null || suppressed -> NotifyPlan.Cancel
        !enabled -> NotifyPlan.Skip
        // A post with alert false happens only when active is true.
        alert || active -> NotifyPlan.Post(content, alert = alert)
        else -> NotifyPlan.Skip
    }
}
