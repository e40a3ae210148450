/*
 * Checks, under Robolectric, what WifiCoexistence reports as the shadow WifiManager's connection
 * moves between frequencies. The test attaches it to the application context, then swaps the
 * connection info and reads the frequency and the shared-band flag after each swap.
 */
package com.example.bluetoothtest

import android.content.Context
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The connected Wi-Fi band that the Bluetooth capacity keys and the Aware channel hint read. */
@RunWith(RobolectricTestRunner::class)
class WifiCoexistenceTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh WifiInfo at the given frequency and installs it as the shadow WifiManager's
     * connection info, replacing the previous one.
     */
    private fun connectAt(frequencyMhz: Int) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setFrequency(frequencyMhz)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    @Test
    fun onlyA24GigahertzConnectionSharesTheBluetoothBand() {
        WifiCoexistence.attach(app)
        connectAt(2437)
        assertEquals(2437, WifiCoexistence.connectedFrequencyMhz())
        assertTrue(WifiCoexistence.sharesBluetoothBand())
        // 5180 MHz is a 5 GHz channel, so the shared-band flag must turn false.
        connectAt(5180)
        assertFalse(WifiCoexistence.sharesBluetoothBand())
        // Not connected: the platform reports -1, which reads as no frequency.
        connectAt(-1)
        assertNull(WifiCoexistence.connectedFrequencyMhz(app))
        assertFalse(WifiCoexistence.sharesBluetoothBand())
    }
}
