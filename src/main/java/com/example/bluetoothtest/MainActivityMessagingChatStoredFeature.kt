/*
 * Binds a MainActivity so callers can look up a stored feature choice by string key; invoke casts
 * the receiver and returns storedFeatureChoice's nullable result.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityMessagingChatStoredFeature(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedFeatureChoice", "storedFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0), (String) -> Boolean? {
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedFeatureChoice(p1)
}
