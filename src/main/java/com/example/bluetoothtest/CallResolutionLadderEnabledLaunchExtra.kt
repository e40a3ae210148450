/*
 * Lets launchExtra on one MainActivity be passed around as a function that takes a string and
 * returns Boolean or null.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CallResolutionLadderEnabledLaunchExtra(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "launchExtra", "launchExtra(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Forwards p1 unchanged and returns any null result as is.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).launchExtra(p1)
}
