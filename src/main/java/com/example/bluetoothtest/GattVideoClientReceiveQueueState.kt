/*
 * Forwards each call to the pipe's queueState and returns its integer pair unchanged.
 */
package com.example.bluetoothtest

internal class GattVideoClientReceiveQueueState(
    private val receiver: GattBytePipe,
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> =
        receiver.queueState()
}
