/*
 * Function value passing each bubble to the held screen's confirmDeleteMessage.
 */
package com.example.bluetoothtest

internal class ConfirmDeleteHandler(private val screen: ThreadScreen) : (BubbleModel) -> Unit {
    override fun invoke(m: BubbleModel) = screen.confirmDeleteMessage(m)
}
