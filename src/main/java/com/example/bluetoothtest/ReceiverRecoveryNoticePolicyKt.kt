@file:JvmName("ReceiverRecoveryNoticePolicyKt")

package com.example.bluetoothtest

fun receiverBrowserEmptyStatus(coolingRetryMs: Long?, stable: Boolean = true): String =
    if (stable && coolingRetryMs != null) {
        // The wait is rounded up to whole seconds with a minimum of 1: 1,001 ms shows 2 s, and 0
        // or negative shows 1 s.
        val seconds = ((coolingRetryMs.coerceAtLeast(0) + 999) / 1_000).coerceAtLeast(1)
        "A stream is in range. Trying it again in about $seconds s."
    } else {
        "No nearby streams yet. Scanning continues."
    }

/** Starting needs a selected stream route or a direct debug receiver, and no route search in progress. */
fun receiverStartAllowed(
    hasSelectedStreamRoute: Boolean,
    isFindingRoute: Boolean,
    isDirectDebugReceiver: Boolean,
): Boolean = !isFindingRoute && (hasSelectedStreamRoute || isDirectDebugReceiver)
