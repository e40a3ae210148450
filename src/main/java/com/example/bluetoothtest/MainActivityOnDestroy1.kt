package com.example.bluetoothtest

/**
 * Stateless singleton that always returns null, the only value Nothing? admits.
 */
private object MainActivityOnDestroy1 : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
