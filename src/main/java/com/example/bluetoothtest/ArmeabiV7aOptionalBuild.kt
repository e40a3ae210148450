package com.example.bluetoothtest

/**
 * Optional 32-bit ARM native library for phones running a 32-bit userspace.
 * This is a build-time effect, not a device detection.
 */
internal data object ArmeabiV7aOptionalBuild : DevicePolicyEffect { override fun describe() = "optional armeabi-v7a native library for 32-bit userspace phones (build time)" }
