package com.example.bluetoothtest

/** Can only be switched off in debug builds. */
object CopiedIdOverlapRule {
    /**
     * Setting false is ignored outside debug builds, so the flag stays true.
     */
    @Volatile var enabled: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
}
