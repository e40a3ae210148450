package com.example.bluetoothtest

/** Lifecycle handle of one platform audio effect. */
interface EffectHandle {
    /** Whether the effect is enabled; null if unknown. */
    fun enabled(): Boolean?
    /** Whether this process can control the effect; null if unknown. */
    fun hasControl(): Boolean?
    /** Effect implementor; null if unknown. */
    fun implementor(): String?
    /** Effect uuid; null if unknown. */
    fun uuid(): String?
    /** Switch the effect; returns the status code, null if unavailable. */
    fun setEnabled(enabled: Boolean): Int?
    /** Release the instance. */
    fun release()
}
