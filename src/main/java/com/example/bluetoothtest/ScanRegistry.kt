package com.example.bluetoothtest

/** Facade over a single shared [ScanRegistryImpl]. */
object ScanRegistry {

    /** The shared registry instance. */
    val shared: ScanRegistryImpl = ScanRegistryImpl()

    /**
     * A registration is renewable and restartable unless the caller passes false.
     */
    fun register(
        name: String,
        stop: () -> Unit,
        start: () -> Unit,
        renewable: Boolean = true,
        restartable: Boolean = true,
    ) {
        // Every facade call delegates to the one shared instance, so all callers register into the
        // same set.
        shared.register(name, stop, start, renewable, restartable)
    }

    fun unregister(name: String) {
        shared.unregister(name)
    }

    fun stopAll() {
        shared.stopAll()
    }

    /**
     * Request a renewal through ScanRuntime's renewal. Returns true only when a renewal
     * actually started (RenewalOutcome.STARTED).
     */
    fun renewAll(): Boolean =
        ScanRuntime.renewal.renewNow("manual", false) == RenewalOutcome.STARTED
}
