/*
 * Binds a MainActivity as a String-to-nullable-Boolean function whose invoke passes the key to
 * launchExtra and returns its result unchanged.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityMessagingLaunchExtra(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "launchExtra", "launchExtra(Ljava/lang/String;)Ljava/lang/Boolean;", 0), (String) -> Boolean? {
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).launchExtra(p1)
}
