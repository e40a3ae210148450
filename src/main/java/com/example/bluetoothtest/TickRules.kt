/*
 * Turns an own message's delivery state into display parts: a glyph, a short state word looked up
 * through ThreadText, and a caption sentence. view bundles the state with its glyph and word.
 * caption passes the recipient name and, for timed states, the clock text of that state's own
 * timestamp into the text lookup.
 */
package com.example.bluetoothtest

/**
 * The tick legend as small pure functions: one glyph per state, and one
 * state-specific caption sentence per message.
 */
object TickRules {

    /**
     * The when covers every OwnMessageState without an else, so adding a state makes this fail to
     * compile until it is mapped.
     */
    fun glyph(state: OwnMessageState): DeliveryGlyph = when (state) {
        OwnMessageState.WAITING -> DeliveryGlyph.CLOCK
        OwnMessageState.SENDING -> DeliveryGlyph.UPLOAD
        OwnMessageState.DELIVERED -> DeliveryGlyph.CHECK
        OwnMessageState.DOWNLOADED -> DeliveryGlyph.CHECKS
        OwnMessageState.READ -> DeliveryGlyph.CHECKS_READ
        OwnMessageState.NOT_SENT -> DeliveryGlyph.ERROR
    }

    /**
     * Each state maps to exactly one text key, and the key is looked up with no arguments.
     */
    fun word(state: OwnMessageState, text: ThreadText): String = text.get(
        when (state) {
            OwnMessageState.WAITING -> "mv2_ui_state_waiting"
            OwnMessageState.SENDING -> "mv2_ui_state_sending"
            OwnMessageState.DELIVERED -> "mv2_ui_state_delivered"
            OwnMessageState.DOWNLOADED -> "mv2_ui_state_downloaded"
            OwnMessageState.READ -> "mv2_ui_state_read"
            OwnMessageState.NOT_SENT -> "mv2_ui_state_not_sent"
        },
    )

    /**
     * The glyph and word come from the two functions above, so the two always agree for the same
     * state.
     */
    fun view(state: OwnMessageState, text: ThreadText): StateView =
        StateView(state, glyph(state), word(state, text))

    /**
     * The per-message status caption; timed states append the clock time of the
     * matching delivery stamp.
     */
    fun caption(message: ThreadMessage, state: OwnMessageState, name: String, time: ThreadTime, text: ThreadText): String =
        when (state) {
            OwnMessageState.WAITING -> text.get("mv2_ui_caption_waiting", name)
            OwnMessageState.SENDING -> text.get("mv2_ui_caption_sending", name)
            // DELIVERED, DOWNLOADED and READ each format a different timestamp, taken from
            // deliveredAtMs, downloadedAtMs and readAtMs respectively.
            OwnMessageState.DELIVERED ->
                text.get("mv2_ui_caption_delivered", name, time.clock(message.deliveredAtMs))
            OwnMessageState.DOWNLOADED ->
                text.get("mv2_ui_caption_downloaded", name, time.clock(message.downloadedAtMs))
            OwnMessageState.READ ->
                text.get("mv2_ui_caption_read", name, time.clock(message.readAtMs))
            // The not-sent caption is the only one that does not pass the name.
            OwnMessageState.NOT_SENT -> text.get("mv2_ui_caption_not_sent")
        }
}
