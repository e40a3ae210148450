/*
 * Wraps MainActivity.onPrivateCallPushToTalk as a (Boolean, String) -> Boolean function bound to
 * one receiver, passing both arguments on and returning its result.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the (Boolean, String) parameters passed on to onPrivateCallPushToTalk.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityPushToTalk(receiver: Any) : FunctionReferenceImpl(2, receiver, MainActivity::class.java, "onPrivateCallPushToTalk", "onPrivateCallPushToTalk(ZLjava/lang/String;)Z", 0), (Boolean, String) -> Boolean {
    /**
     * The cast runs on each call, so a receiver that is not a MainActivity throws
     * ClassCastException here.
     */
    override fun invoke(p1: Boolean, p2: String): Boolean = (receiver as MainActivity).onPrivateCallPushToTalk(p1, p2)
}
