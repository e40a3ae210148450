/*
 * Binds a VideoCodecChoice so each VideoCodec can be tested against policyExcluded as a plain
 * Boolean predicate; the receiver must be a VideoCodecChoice instance.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityPolicyExcluded(receiver: Any) : FunctionReferenceImpl(1, receiver, VideoCodecChoice::class.java, "policyExcluded", "policyExcluded(Lcom/example/bluetoothtest/VideoCodec;)Z", 0), (VideoCodec) -> Boolean {
    override fun invoke(p1: VideoCodec): Boolean = (receiver as VideoCodecChoice).policyExcluded(p1)
}
