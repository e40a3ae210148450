/*
 * No-argument function returning SystemClock.elapsedRealtime, the milliseconds since boot
 * including deep sleep, so it suits measuring intervals across sleep.
 */
package com.example.bluetoothtest

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object MainActivityPrewarmClock : FunctionReferenceImpl(0, SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
