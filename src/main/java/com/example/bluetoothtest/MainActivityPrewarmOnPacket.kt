/*
 * Binds a PrewarmPacketSink as a three-argument callback that forwards an Int, a Long and a
 * ByteArray unchanged to onPacket, in that order.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityPrewarmOnPacket(sink: Any) :
    FunctionReferenceImpl(3, sink, PrewarmPacketSink::class.java, "onPacket", "onPacket(IJ[B)V", 0),
    (Int, Long, ByteArray) -> Unit {
    override fun invoke(p1: Int, p2: Long, p3: ByteArray) = (receiver as PrewarmPacketSink).onPacket(p1, p2, p3)
}
