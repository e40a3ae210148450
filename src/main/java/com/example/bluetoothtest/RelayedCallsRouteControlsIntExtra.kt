/*
 * Wraps getIntExtra of a bound Intent as a Function2 that takes a key and a fallback Int.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsRouteControlsIntExtra(receiver: Any) :
    FunctionReferenceImpl(2, receiver, Intent::class.java, "getIntExtra", "getIntExtra(Ljava/lang/String;I)I", 0),
    Function2<String, Int, Int> {
    /**
     * For example, a missing key with p2 = 0 yields 0.
     */
    override fun invoke(p1: String, p2: Int): Int = (receiver as Intent).getIntExtra(p1, p2)
}
