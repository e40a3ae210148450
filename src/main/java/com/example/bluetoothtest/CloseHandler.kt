/*
 * File-private function value that calls close on the held ThreadScreen.
 */
package com.example.bluetoothtest

private class CloseHandler(private val screen: ThreadScreen) : () -> Unit {
    override fun invoke() = screen.close()
}
