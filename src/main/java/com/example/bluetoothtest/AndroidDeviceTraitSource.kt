package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.system.Os
import android.system.OsConstants

/**
 * The [DeviceTraitSource] of a running phone: Build fields, the package manager, the activity,
 * audio and camera services. A missing service reads as null; the other failures propagate as
 * the interface declares, and [DeviceTraitsProbe] guards every call.
 */
class AndroidDeviceTraitSource(private val context: Context) : DeviceTraitSource {

    private val activityManager: ActivityManager?
        get() = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    // android.os.SystemProperties is hidden from apps, so it is reached by reflection.
    @SuppressLint("PrivateApi")
    override fun systemProperty(name: String): String? =
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?

    override fun hasSystemFeature(name: String): Boolean? =
        context.packageManager?.hasSystemFeature(name)

    override fun packageVersionName(packageName: String): String? =
        context.packageManager?.getPackageInfo(packageName, 0)?.versionName

    override fun supportedAbis(): List<String> = Build.SUPPORTED_ABIS?.toList().orEmpty()

    override fun pageSizeBytes(): Int? = Os.sysconf(OsConstants._SC_PAGESIZE).toInt()

    override fun totalMemBytes(): Long? = activityManager?.let { manager ->
        ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }.totalMem
    }

    override fun isLowRamDevice(): Boolean? = activityManager?.isLowRamDevice

    override fun memoryClassMb(): Int? = activityManager?.memoryClass

    // The media performance class exists from Android 12; 0 there means "not declared".
    override fun mediaPerformanceClass(): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else null

    override fun outputSampleRateHz(): Int? =
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            ?.toIntOrNull()

    override fun aecAvailable(): Boolean? = AcousticEchoCanceler.isAvailable()

    override fun nsAvailable(): Boolean? = NoiseSuppressor.isAvailable()

    override fun fingerprint(): String = Build.FINGERPRINT ?: ""

    override fun cameraIds(): List<String>? = cameraManager()?.cameraIdList?.toList()

    override fun cameraHardwareLevel(id: String): Int? =
        cameraManager()?.getCameraCharacteristics(id)?.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)

    private fun cameraManager(): CameraManager? =
        context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
}
