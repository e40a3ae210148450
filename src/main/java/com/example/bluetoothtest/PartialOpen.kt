package com.example.bluetoothtest

/**
 * Runs [run]'s body; when it throws and the guard is enabled, releases the
 * partially opened state, logs the failure and rethrows.
 */
object PartialOpen {

    fun <T> run(
        enabled: Boolean,
        release: () -> Unit,
        log: (String) -> Unit,
        body: () -> T,
    ): T = try {
        body()
    } catch (e: Throwable) {
        if (enabled) {
            // A failing release is swallowed so the body's exception, not the cleanup's, reaches
            // the caller.
            runCatching { release() }
            log("BENCHMARK call_availability: state=partial_open_released" +
                " | error=${e.message ?: e.javaClass.simpleName}")
        }
        // Rethrown whether or not the guard is enabled; disabled only skips release and logging.
        throw e
    }
}
