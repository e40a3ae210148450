package com.example.bluetoothtest

/** Forwards hop log lines to the Wi-Fi log. */
internal class ChildHopLog(private val receiver: WifiLog) : (String) -> Unit {
    /**
     * Each line is passed to emit unchanged.
     */
    override fun invoke(line: String) = receiver.emit(line)
}
