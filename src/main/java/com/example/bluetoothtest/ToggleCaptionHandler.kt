/*
 * Function value passing each bubble to the held screen's toggleCaption.
 */
package com.example.bluetoothtest

internal class ToggleCaptionHandler(private val screen: ThreadScreen) : (BubbleModel) -> Unit {
    override fun invoke(m: BubbleModel) = screen.toggleCaption(m)
}
