/*
 * Declares the system reads whose results match the fields of DeviceRuntimeTraits. Nullable
 * results let an implementation report a fact it could not read. Several methods list their
 * exceptions with @Throws, which Java callers must catch.
 */
package com.example.bluetoothtest

import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import java.lang.reflect.InvocationTargetException

/** Facts the device-traits layer reads from the system. */
interface DeviceTraitSource {
    /**
     * These are the exceptions raised by reflective class lookup and method invocation.
     */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun systemProperty(name: String): String?
    fun hasSystemFeature(name: String): Boolean?
    @Throws(PackageManager.NameNotFoundException::class)
    fun packageVersionName(packageName: String): String?
    fun supportedAbis(): List<String>
    /**
     * A null here stands for an unknown value, not for zero.
     */
    fun pageSizeBytes(): Int?
    fun totalMemBytes(): Long?
    fun isLowRamDevice(): Boolean?
    fun memoryClassMb(): Int?
    fun mediaPerformanceClass(): Int?
    fun outputSampleRateHz(): Int?
    fun aecAvailable(): Boolean?
    fun nsAvailable(): Boolean?
    fun fingerprint(): String
    /** Ids of the cameras on the system. */
    @Throws(CameraAccessException::class)
    fun cameraIds(): List<String>?
    /** Hardware level of the camera [id]. */
    @Throws(CameraAccessException::class)
    fun cameraHardwareLevel(id: String): Int?
}
