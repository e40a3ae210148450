package com.example.bluetoothtest

import android.util.Log
import java.security.SecureRandom

/** Small Android-specific helpers kept out of the Android-free primitive object. */
internal object CallRenewalAndroid {
    private val random = SecureRandom()

    fun ticket(): Long {
        var value = 0L
        // Zero is redrawn because parseProof rejects a zero ticket.
        while (value == 0L) value = random.nextLong()
        return value
    }

    fun randomBytes(): ByteArray =
        ByteArray(CallRenewalCrypto.RANDOM_BYTES).also(random::nextBytes)

    fun log(role: String, phase: String, detail: String = "") {
        Log.i(
            "BluetoothVideo",
            "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}call_renewal: role=$role | phase=$phase" +
                if (detail.isEmpty()) "" else " | $detail",
        )
    }

    /** Classifies a Bluetooth address by the top two bits of its first byte. */
    fun addressKind(address: String?): String =
        when (address?.take(2)?.toIntOrNull(16)?.shr(6)) {
            // Covers a null address or first two characters that are not hex; e.g. "C4" gives 0xC4
            // shr 6 = 3, static.
            null -> "unknown"
            3 -> "static"
            1 -> "rpa"
            else -> "other"
        }
}
