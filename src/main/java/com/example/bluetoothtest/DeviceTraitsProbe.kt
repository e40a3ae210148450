package com.example.bluetoothtest

import android.content.Context

/**
 * Reads [DeviceRuntimeTraits] through a [DeviceTraitSource] and exposes them as a cached value.
 *
 * Every source call is wrapped in [guarded] so a source that throws cannot break
 * the probe or the app; failed or invalid reads become null (or are skipped).
 *
 * Safe to call from any thread.
 */
object DeviceTraitsProbe {

    /** System properties carrying vendor ROM versions; missing or blank ones are skipped. */
    val ROM_PROPERTIES = listOf(
        "ro.build.version.oneui",
        "ro.miui.ui.version.name",
        "ro.mi.os.version.name",
        "ro.build.version.opporom",
        "ro.build.version.oplusrom",
        "ro.build.version.emui",
        "ro.vivo.os.version",
        "ro.tranos.version"
    )

    val BLUETOOTH_PACKAGES = listOf(
        "com.android.bluetooth",
        "com.google.android.bluetooth"
    )

    // —— Feature names ——

    private const val FEATURE_AUDIO_LOW_LATENCY = "android.hardware.audio.low_latency"
    private const val FEATURE_AUDIO_PRO = "android.hardware.audio.pro"
    @Volatile private var cached: DeviceRuntimeTraits? = null

    /** 当前已读取的运行时特征；未读取时 null。 */
    fun current(): DeviceRuntimeTraits? = cached

    /** 诊断摘要；未读取时 "unread"。 */
    fun describeCurrent(): String = cached?.describe() ?: "unread"

    /**
     * Read all runtime traits (one-shot, cached after first call).
     * Safe to call from any thread. Uses [AndroidDeviceTraitSource].
     */
    fun attach(context: Context) {
        // The read runs outside the lock, so racing first callers may each read, but only the
        // first result is stored.
        if (cached != null) return
        val read = read(AndroidDeviceTraitSource(context.applicationContext))
        // The lock keeps the first stored value, so every caller ends up with the same instance.
        synchronized(this) { if (cached == null) cached = read }
        // This passes the stored value rather than the local read, so a caller that lost the race
        // publishes the winner's traits.
        DeviceTraits.attachRuntime(cached)
    }

    /** 首次访问时读取 per-camera 硬件级别并写入缓存。 */
    fun readCameraLevels(context: Context): Map<String, CameraHardwareLevel> {
        // Camera levels are read once; later calls return the cached map without touching the
        // source.
        cached?.cameraHardwareLevels?.let { return it }
        attach(context)
        val levels = readCameraLevels(AndroidDeviceTraitSource(context.applicationContext))
        // This copies so the other traits are kept. Concurrent callers overwrite each other, and
        // the last write wins.
        synchronized(this) {
            val existing = cached
            cached = existing?.copy(cameraHardwareLevels = levels) ?: DeviceRuntimeTraits(cameraHardwareLevels = levels)
        }
        DeviceTraits.attachRuntime(cached)
        return levels
    }

    // —— Core read ——

    /**
     * Reads all runtime traits from [source].
     */
    fun read(source: DeviceTraitSource): DeviceRuntimeTraits {
        // The key is the property name. Blank values are dropped and kept values are trimmed.
        val romVersions = ROM_PROPERTIES.mapNotNull { key ->
            guarded { source.systemProperty(key) }?.takeIf { it.isNotBlank() }?.let { key to it.trim() }
        }.toMap()

        val supportedAbis = guarded { source.supportedAbis() } ?: emptyList()
        // Zero or negative reads become null instead of being stored.
        val pageSize = guarded { source.pageSizeBytes() }?.takeIf { it > 0 }
        val totalMem = guarded { source.totalMemBytes() }?.takeIf { it > 0L }
        val isLowRam = guarded { source.isLowRamDevice() }

        val memClass = guarded { source.memoryClassMb() }?.takeIf { it > 0 }
        val perfClass = guarded { source.mediaPerformanceClass() }
        // Version names are kept as read and are not trimmed, unlike ROM values.
        val btVersions = BLUETOOTH_PACKAGES.mapNotNull { pkg ->
            guarded { source.packageVersionName(pkg) }?.takeIf { it.isNotBlank() }?.let { pkg to it }
        }.toMap()

        val lowLatency = guarded { source.hasSystemFeature(FEATURE_AUDIO_LOW_LATENCY) }
        val proAudio = guarded { source.hasSystemFeature(FEATURE_AUDIO_PRO) }
        val sampleRateHz = guarded { source.outputSampleRateHz() }?.takeIf { it > 0 }
        val aecAvailable = guarded { source.aecAvailable() }
        val nsAvailable = guarded { source.nsAvailable() }
        val fingerprint = guarded { source.fingerprint() } ?: ""

        return DeviceRuntimeTraits(
            romProperties = romVersions,
            supportedAbis = supportedAbis,
            pageSizeBytes = pageSize,
            totalMemBytes = totalMem,
            lowRamDevice = isLowRam,
            memoryClassMb = memClass,
            mediaPerformanceClass = perfClass,
            bluetoothPackageVersions = btVersions,
            audioLowLatency = lowLatency,
            audioPro = proAudio,
            outputSampleRateHz = sampleRateHz,
            aecAvailable = aecAvailable,
            nsAvailable = nsAvailable,
            fingerprint = fingerprint
        )
    }

    fun readCameraLevels(source: DeviceTraitSource): Map<String, CameraHardwareLevel> {
        val ids = guarded { source.cameraIds() } ?: emptyList()
        // LinkedHashMap keeps camera ids in the order the source returned them.
        val out = LinkedHashMap<String, CameraHardwareLevel>()
        for (id in ids) {
            // A failed level read still records the id, with null passed to fromCamera2.
            out[id] = CameraHardwareLevel.fromCamera2(guarded { source.cameraHardwareLevel(id) })
        }
        return out
    }

    /**
     * VirtualMachineError is rethrown; any other Throwable becomes null. A block that returns null
     * looks the same as a failure.
     */
    private inline fun <T> guarded(block: () -> T?): T? = try {
        block()
    } catch (e: VirtualMachineError) {
        throw e
    } catch (_: Throwable) {
        null
    }
}
