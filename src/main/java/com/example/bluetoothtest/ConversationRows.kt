package com.example.bluetoothtest

/**
 * Builds the rows of the conversation list from contacts plus their latest summary; pure and
 * Android-free.
 */
object ConversationRows {

    /**
     * Contacts with activity come first, most recent first; contacts without history stay below
     * them, in their input order. Ties keep the input order.
     */
    fun build(
        contacts: List<ContactRef>,
        summaries: Map<String, ConversationSummary>,
        nearbyPrefixes: Set<String>,
        text: ThreadText,
        time: ThreadTime,
    ): List<ConversationRowModel> {
        // Nearby is matched on the first 12 hex characters of the node id only.
        val rows = contacts.map { contact ->
            row(
                contact = contact,
                summary = summaries[contact.nodeIdHex],
                nearby = nearbyPrefixes.contains(contact.nodeIdHex.take(12)),
                text = text,
                time = time,
            )
        }
        // The input position is the last tie-breaker.
        return rows.withIndex()
            .sortedWith(
                compareBy<IndexedValue<ConversationRowModel>> { !it.value.hasActivity }
                    .thenByDescending { sortKey(it.value, summaries) }
                    .thenBy { it.index },
            )
            .map { it.value }
    }

    /**
     * The last activity time; zero for rows without activity, which the first sort key already
     * places apart.
     */
    private fun sortKey(row: ConversationRowModel, summaries: Map<String, ConversationSummary>): Long =
        if (!row.hasActivity) 0L else (summaries[row.nodeIdHex]?.lastMs ?: 0L)

    /** The row model of one contact; `summary == null` means without history. */
    fun row(
        contact: ContactRef,
        summary: ConversationSummary?,
        nearby: Boolean,
        text: ThreadText,
        time: ThreadTime,
    ): ConversationRowModel {
        // A summary without activity counts as no history for the glyph, time and sort order.
        val active = summary != null && summary.hasActivity

        // Computed even without activity, so a key-change notice or the nearby status still shows.
        val subtitle = subtitle(summary, nearby, text)

        // The glyph belongs to our own last message, and only on a row with activity.
        val glyph = summary?.takeIf { active }?.lastOwnState?.let { TickRules.view(it, text) }

        // Empty for rows without activity, which makes the adapter hide the time.
        val time = if (summary != null && active) time.rowTime(summary.lastMs, text) else ""

        // Unread is taken from any summary, even one without activity.
        val unread = summary?.unread ?: 0

        // Parts join with ", " in this order, e.g. "title, subtitle, time"; empty parts are
        // skipped.
        val description = buildString {
            append(contact.title)
            if (contact.verified) append(", ").append(text.get("mv2_ui_verified"))
            if (subtitle.isNotEmpty()) append(", ").append(subtitle)
            if (time.isNotEmpty()) append(", ").append(time)
            if (unread > 0) append(", ").append(text.get("mv2_ui_unread_count", unread))
            glyph?.let { append(", ").append(it.word) }
            // Only with activity; without it the subtitle already states nearby.
            if (nearby && active) append(", ").append(text.get("mv2_ui_nearby_now"))
        }

        // Without a summary the link falls back to NOT_A_CONTACT.
        return ConversationRowModel(
            nodeIdHex = contact.nodeIdHex,
            title = contact.title,
            verified = contact.verified,
            subtitle = subtitle,
            timeText = time,
            unread = unread,
            glyph = glyph,
            nearby = nearby,
            link = summary?.link ?: ConversationLinkState.NOT_A_CONTACT,
            hasActivity = active,
            description = description,
        )
    }

    /**
     * The row's second line: a key-change notice, else a preview of the last message, else the
     * nearby status, else empty.
     */
    fun subtitle(summary: ConversationSummary?, nearby: Boolean, text: ThreadText): String {
        // A key change overrides everything else on the row.
        if (summary != null && summary.link == ConversationLinkState.KEYS_CHANGED) {
            return text.get("mv2_ui_row_keys_changed")
        }
        if (summary != null && summary.hasActivity) {
            val kind = summary.lastPresentation
            // A media kind wins over the text; whitespace runs collapse and trim, so "
            // hi\n\nthere " becomes "hi there", and empty text uses the generic placeholder.
            val preview = kind?.let { text.get(presentationKey(it)) }
                ?: summary.previewText.replace(Regex("\\s+"), " ").trim()
                    .ifEmpty { text.get("mv2_ui_preview_message") }
            // Our own last message is wrapped in the "you" template with the preview as argument.
            return if (summary.lastIncoming) preview else text.get("mv2_ui_preview_you", preview)
        }
        return if (nearby) text.get("mv2_ui_nearby_now") else ""
    }

    /**
     * Exhaustive, so a new Presentation value fails to compile until it has a key.
     */
    fun presentationKey(presentation: Presentation): String = when (presentation) {
        Presentation.PICTURE -> "mv2_ui_preview_photo"
        Presentation.VIDEO -> "mv2_ui_preview_video"
        Presentation.VOICE -> "mv2_ui_preview_voice"
        Presentation.FILE -> "mv2_ui_preview_file"
    }
}
