package com.example.bluetoothtest

import android.os.Build
import android.os.Process

/**
 * The 32-bit userspace tier: while its switch is on and the process
 * is 32-bit, native decode threads are capped.
 */
object Userspace32Tier {
    /** Most libaom decode threads while the tier is active. */
    const val MAX_NATIVE_THREADS = 2

    /** True when this process is a 32-bit runtime. */
    fun is32BitProcess(process64: Boolean): Boolean =
        !process64

    fun active(
        switchOn: Boolean,
        process64: Boolean,
    ): Boolean = switchOn && is32BitProcess(process64)

    /** The libaom thread cap for a requested thread count: clamped
     *  to [MAX_NATIVE_THREADS] while the tier is active, untouched
     *  otherwise. */
    fun nativeThreadCap(
        requested: Int,
        switchOn: Boolean,
        process64: Boolean,
    ): Int = if (active(switchOn, process64)) {
        // Example: requested 8 gives 2, requested 0 or less gives 1; outside the tier any value
        // passes unchanged.
        requested.coerceIn(1, MAX_NATIVE_THREADS)
    } else requested

    /** The `BENCHMARK userspace:` state line. */
    fun logLine(
        switchOn: Boolean,
        process64: Boolean = Process.is64Bit(),
        abis: List<String> = Build.SUPPORTED_ABIS.toList(),
    ): String {
        // nativeThreadCap shows the cap itself, not the result for any particular request.
        val active = active(switchOn, process64)
        return "BENCHMARK userspace: process64=$process64 | " +
            "supportedAbis=${abis.joinToString(",")} | " +
            "tierSwitch=$switchOn | tierActive=$active | " +
            "nativeThreadCap=${if (active) MAX_NATIVE_THREADS else "none"}"
    }
}
