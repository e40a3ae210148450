package com.example.bluetoothtest

/**
 * Policy effect bounding the LE CoC client `connect()` wait; [defaultBoundMs] applies when the
 * configured bound is left at its default (see [CocConnectBound.boundMsFor]).
 */
data class CocConnectBoundEffect(val defaultBoundMs: Long) : DevicePolicyEffect {
    /**
     * Integer division truncates, so 1 500 ms is described as 1 s.
     */
    override fun describe(): String =
        "LE CoC client connect bounded to ${defaultBoundMs / 1_000} s (socket closed by a watchdog)"
}
