/*
 * Reports which native ABI this process loads, plus process bitness and page size, as one
 * benchmark log line. currentReportLine gathers live values from Build, Process and Os and passes
 * them to reportLine, which takes plain lists and so can run with fixed inputs.
 */
package com.example.bluetoothtest

import android.os.Build
import android.os.Process
import android.system.Os
import android.system.OsConstants

/**
 * Report the actual native-library ABI that is loaded on this phone.
 *
 * The device can advertise several ABIs, but install and library resolution
 * follow the packaged APK/AAB ABI set.
 */
object NativeCompat {
    const val ABI_ARM64 = "arm64-v8a"
    const val ABI_ARM32 = "armeabi-v7a"

    /**
     * True when the two lists share any ABI, whatever their order.
     */
    fun nativeAv1Available(deviceAbis: List<String>, packagedAbis: List<String>): Boolean =
        deviceAbis.any(packagedAbis::contains)

    /**
     * Device preference order decides: device [arm64-v8a, armeabi-v7a] with packaged [arm64-v8a]
     * gives arm64-v8a, and no overlap gives null.
     */
    fun loadedAbi(deviceAbis: List<String>, packagedAbis: List<String>): String? =
        deviceAbis.firstOrNull(packagedAbis::contains)

    /**
     * Blank pieces of the comma-separated list are dropped.
     */
    fun packagedAbis(): List<String> =
        "arm64-v8a".split(',').filter(String::isNotBlank)

    /**
     * Any exception from sysconf falls back to 4096.
     */
    fun pageSizeBytes(): Int =
        runCatching { Os.sysconf(OsConstants._SC_PAGESIZE).toInt() }.getOrDefault(4096)

    fun reportLine(
        deviceAbis: List<String>,
        packaged: List<String>,
        is64BitProcess: Boolean,
        pageSize: Int,
    ): String {
        val devices = deviceAbis.joinToString(",")
        val packagedText = packaged.joinToString(",")
        val loaded = loadedAbi(deviceAbis, packaged)
        // A null loaded ABI is printed as "none".
        return "BENCHMARK native_compat: deviceAbis=$devices | packagedAbis=$packagedText | " +
                "loadedAbi=${loaded ?: "none"} | process64=$is64BitProcess | " +
                "pageSizeBytes=$pageSize | " +
                "simd=libaom runtime CPU detection (NEON baseline; " +
                "dotprod/i8mm/SVE only when getauxval AT_HWCAP reports them)"
    }

    fun currentReportLine(): String =
        reportLine(
            deviceAbis = Build.SUPPORTED_ABIS.toList(),
            packaged = packagedAbis(),
            is64BitProcess = Process.is64Bit(),
            pageSize = pageSizeBytes(),
        )

    // The native compatibility decisions recorded in the policy register.
    val policyEntries: List<DevicePolicyEntry>
        get() = NativeCompatEntries.entries
}
