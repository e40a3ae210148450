/*
 * Adapts a ThreadScreen into a plain function value for passing bubble and card-action pairs.
 */
package com.example.bluetoothtest

/** Bound reference to [ThreadScreen.onCardAction]. */
internal class CardActionHandler(private val screen: ThreadScreen) :
    (BubbleModel, CardAction) -> Unit {
    override fun invoke(m: BubbleModel, a: CardAction) = screen.onCardAction(m, a)
}
