/*
 * Runs GpuFrameRenderer.probe once, on first read, and caches its boolean.
 */
package com.example.bluetoothtest

/**
 * 程序級一次性:`probe` 的結果只算一次並快取該布林。
 */
internal object GpuScaleSupport {
    val supported: Boolean by lazy { GpuFrameRenderer.probe() }
}
