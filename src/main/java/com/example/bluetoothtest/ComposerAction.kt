/*
 * Picks VOICE for null or blank composer text, otherwise SEND.
 */
package com.example.bluetoothtest

object ComposerAction {
    enum class Action { SEND, VOICE }

    fun forText(text: CharSequence?): Action =
        if (text.isNullOrBlank()) Action.VOICE else Action.SEND
}
