/*
 * Exposes Intent.getBooleanExtra on a bound Intent as a two-argument function from a key and a
 * default to a Boolean.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsRouteControlsBooleanExtra(receiver: Any) :
    FunctionReferenceImpl(2, receiver, Intent::class.java, "getBooleanExtra", "getBooleanExtra(Ljava/lang/String;Z)Z", 0),
    Function2<String, Boolean, Boolean> {
    /**
     * p2 is the default that getBooleanExtra returns when the Intent has no extra under p1.
     */
    override fun invoke(p1: String, p2: Boolean): Boolean = (receiver as Intent).getBooleanExtra(p1, p2)
}
