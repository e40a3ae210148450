/*
 * Binds getStringExtra of an Intent as a one-argument function from a key to a nullable String.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsRouteControlsStringExtra(receiver: Any) :
    FunctionReferenceImpl(1, receiver, Intent::class.java, "getStringExtra", "getStringExtra(Ljava/lang/String;)Ljava/lang/String;", 0),
    Function1<String, String?> {
    /**
     * Returns null when the Intent holds no string extra under p1.
     */
    override fun invoke(p1: String): String? = (receiver as Intent).getStringExtra(p1)
}
