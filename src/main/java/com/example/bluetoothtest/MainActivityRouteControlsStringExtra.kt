/*
 * Binds an Intent as a one-argument function over getStringExtra; it takes no default, so an
 * absent key gives null, hence the nullable return.
 */
package com.example.bluetoothtest

import android.content.Intent
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityRouteControlsStringExtra(receiver: Any) : FunctionReferenceImpl(1, receiver, Intent::class.java, "getStringExtra", "getStringExtra(Ljava/lang/String;)Ljava/lang/String;", 0), (String) -> String? {
    override fun invoke(p1: String): String? = (receiver as Intent).getStringExtra(p1)
}
