/*
 * Binds an Intent so getIntExtra can be called as a function; a missing key yields the
 * caller-supplied default rather than an exception.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityRouteControlsIntExtra(receiver: Any) : FunctionReferenceImpl(2, receiver, Intent::class.java, "getIntExtra", "getIntExtra(Ljava/lang/String;I)I", 0), (String, Int) -> Int {
    override fun invoke(p1: String, p2: Int): Int = (receiver as Intent).getIntExtra(p1, p2)
}
