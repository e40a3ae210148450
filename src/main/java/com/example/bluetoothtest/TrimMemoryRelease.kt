package com.example.bluetoothtest

/** onTrimMemory drops rebuildable scan/route state; never stops a stream or call. */
data object TrimMemoryRelease : DevicePolicyEffect {
    /**
     * Keep this text in step with the KDoc above.
     */
    override fun describe() = "onTrimMemory drops rebuildable scan/route state; never stops a stream or call"
}
