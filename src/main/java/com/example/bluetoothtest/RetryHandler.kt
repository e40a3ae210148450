/*
 * Function value passing each invoked bubble to the held screen's retry.
 */
package com.example.bluetoothtest

internal class RetryHandler(private val screen: ThreadScreen) : (BubbleModel) -> Unit {
    override fun invoke(m: BubbleModel) = screen.retry(m)
}
