/*
 * Persists each record as two SharedPreferences entries, "<key>.cpuUsed" and "<key>.fastTools", in
 * a private preferences file keyed by resolution and fps.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences

/**
 * [NativeEncoderSpeedRecord] を `SharedPreferences` に保存する。
 * キー自体は個人設定ではなく端末の速度特性なので、SSID・MAC・名前は入れない。
 */
internal class NativeEncoderSpeedPreferences(context: Context) : NativeEncoderSpeedStore {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(key: String): NativeEncoderSpeedRecord? {
        val cpuUsed = prefs.getInt("$key.cpuUsed", -1)
        // A missing cpuUsed reads as -1, and any negative value means there is no record.
        if (cpuUsed < 0) return null
        return NativeEncoderSpeedRecord(
            cpuUsed = cpuUsed,
            fastTools = prefs.getBoolean("$key.fastTools", false),
        )
    }

    override fun save(key: String, record: NativeEncoderSpeedRecord) {
        prefs.edit()
            .putInt("$key.cpuUsed", record.cpuUsed)
            .putBoolean("$key.fastTools", record.fastTools)
            .apply()
    }

    private companion object {
        const val PREFS = "native_encoder_speed"
    }
}
