package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences

/**
 * Burst records keyed by exact encoder name.
 */
class EncoderBurstProfileStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(encoderName: String): EncoderBurstRecord? =
        preferences.getString(encoderName, null)?.let(EncoderBurstRecord.Companion::decode)

    fun save(encoderName: String, record: EncoderBurstRecord) {
        // Records live under the bare encoder name and share this file with the ".msPerMpx" keys.
        preferences.edit().putString(encoderName, record.encode()).apply()
    }

    /**
     * Stored encode cost per encoder, in milliseconds per megapixel; null when
     * missing, unparsable or not positive.
     */
    fun msPerMegapixel(encoderName: String): Double? =
        preferences.getString("$encoderName.msPerMpx", null)
            ?.toDoubleOrNull()
            ?.takeIf { it > 0 }

    fun saveMsPerMegapixel(encoderName: String, value: Double) {
        preferences.edit().putString("$encoderName.msPerMpx", value.toString()).apply()
    }

    private companion object {
        const val PREFERENCES = "encoder_burst_profiles"
    }
}
