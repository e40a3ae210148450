/*
 * Binds a PrewarmPacketSink as a Throwable consumer; each invoke hands the throwable to the sink's
 * onFailure and returns Unit.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityPrewarmOnFailure(sink: Any) :
    FunctionReferenceImpl(1, sink, PrewarmPacketSink::class.java, "onFailure", "onFailure(Ljava/lang/Throwable;)V", 0),
    (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = (receiver as PrewarmPacketSink).onFailure(p1)
}
