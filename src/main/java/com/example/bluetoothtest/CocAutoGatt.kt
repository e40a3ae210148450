/*
 * Process-wide holder of the settings; volatile, so a replaced value is seen across threads.
 */
package com.example.bluetoothtest

object CocAutoGatt {
    @Volatile var current: CocAutoGattSettings = CocAutoGattSettings()
}
