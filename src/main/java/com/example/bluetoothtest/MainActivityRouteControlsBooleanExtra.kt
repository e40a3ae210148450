/*
 * Binds an Intent as a two-argument function over getBooleanExtra; the second argument is returned
 * when the key is absent, so callers choose the fallback.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityRouteControlsBooleanExtra(receiver: Any) : FunctionReferenceImpl(2, receiver, Intent::class.java, "getBooleanExtra", "getBooleanExtra(Ljava/lang/String;Z)Z", 0), (String, Boolean) -> Boolean {
    override fun invoke(p1: String, p2: Boolean): Boolean = (receiver as Intent).getBooleanExtra(p1, p2)
}
