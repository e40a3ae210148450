package com.example.bluetoothtest

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Reports the frequency of the Wi-Fi network the phone is connected to, so the Bluetooth links
 * can tell when 2.4 GHz Wi-Fi shares the band (and the radio) with them.
 *
 * Read-only: it never changes the Wi-Fi state. With no attached context, no connection or a
 * failing read it reports no frequency.
 */
object WifiCoexistence {
    /** Volatile so a context attached on one thread is seen by reads on another. */
    @Volatile
    private var appContext: Context? = null

    /** Holds the application context used by the no-argument reads. */
    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The connected station frequency in MHz, or null when not connected or unreadable. Never
     * throws.
     */
    fun connectedFrequencyMhz(context: Context? = appContext): Int? {
        val manager = context?.applicationContext?.getSystemService(WifiManager::class.java) ?: return null
        // The platform reports -1 (or 0) while no network is connected.
        @Suppress("DEPRECATION")
        return runCatching { manager.connectionInfo?.frequency }.getOrNull()?.takeIf { it > 0 }
    }

    /** Whether the connected Wi-Fi sits in the 2.4 GHz band that Bluetooth also uses. */
    fun sharesBluetoothBand(): Boolean = connectedFrequencyMhz()?.let { it in BAND_24_MHZ } == true

    private val BAND_24_MHZ = 2400..2500
}
