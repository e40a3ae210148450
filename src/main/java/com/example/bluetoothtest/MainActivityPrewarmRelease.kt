/*
 * Unbound function that takes a CameraVideoEncoder as its only argument and calls close on it,
 * returning nothing.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object MainActivityPrewarmRelease : FunctionReferenceImpl(1, CameraVideoEncoder::class.java, "close", "close()V", 0), (CameraVideoEncoder) -> Unit {
    override fun invoke(p1: CameraVideoEncoder) = p1.close()
}
