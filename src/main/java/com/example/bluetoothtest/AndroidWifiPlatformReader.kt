/*
 * Reads device conditions for Wi-Fi Aware use, such as radio and location state, permissions,
 * battery, power-save, thermal status and active soft-AP interfaces, and exposes them as plain
 * values. Every Aware read first gets the manager through manager(), and a missing manager ends
 * the read early with its fallback. Each method runs on its own and keeps no state apart from the
 * context, so they can be called in any order. The battery readers each fetch their own copy of
 * the battery intent.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat

import java.net.NetworkInterface
import java.util.Collections

/**
 * [WifiPlatformReader] backed by the Android framework.
 *
 * Reads are wrapped in runCatching and fall back to a neutral value
 * instead of throwing. API-gated reads branch on Build.VERSION and go
 * through nested objects.
 */
class AndroidWifiPlatformReader(private val context: Context) : WifiPlatformReader {

    override fun sdkInt(): Int = Build.VERSION.SDK_INT

    override fun hasFeature(name: String): Boolean =
        runCatching { context.packageManager.hasSystemFeature(name) }.getOrDefault(false)

    override fun awareAvailable(): Boolean =
        runCatching {
            // A missing or mistyped Aware service makes the read report unavailable rather than
            // throw.
            val manager = manager() ?: return@runCatching false
            // Below API 33, Aware is reported unavailable while location is off.
            if (Build.VERSION.SDK_INT < 33 && !locationEnabled()) return@runCatching false
            manager.isAvailable
        }.getOrDefault(false)

    override fun deviceAttached(): Boolean? =
        runCatching {
            // Null means the attach state is unknown: the API level is below 31, there is no
            // manager, or the call threw.
            if (Build.VERSION.SDK_INT < 31) return@runCatching null
            val manager = manager() ?: return@runCatching null
            Api31.deviceAttached(manager)
        }.getOrNull()

    override fun wifiEnabled(): Boolean =
        runCatching {
            context.getSystemService(WifiManager::class.java)?.isWifiEnabled ?: false
        }.getOrDefault(false)

    override fun staFrequencyMhz(): Int? = WifiCoexistence.connectedFrequencyMhz(context)

    override fun locationEnabled(): Boolean =
        runCatching {
            // From API 33 this returns true without asking LocationManager, which matches
            // awareAvailable only checking location below 33.
            if (Build.VERSION.SDK_INT >= 33) return@runCatching true
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled ?: false
        }.getOrDefault(false)

    override fun granted(permission: String): Boolean =
        runCatching { ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)

    override fun batteryPercent(): Int =
        runCatching {
            // When no battery intent can be read, the level is reported as 100, so an unknown
            // level looks like a full battery.
            val intent = batteryIntent() ?: return@runCatching 100
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The level is scaled to a percentage with integer division: level 45 and scale 50
            // give 4500 / 50 = 90. A negative level or a scale of zero or less falls back to 100.
            if (level >= 0 && scale > 0) level * 100 / scale else 100
        }.getOrDefault(100)

    override fun charging(): Boolean =
        runCatching {
            val intent = batteryIntent() ?: return@runCatching false
            // A charging or full status counts as charging. Any other status, including a missing
            // one (-1), falls back to the plugged extra, and any nonzero plug type returns true.
            when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL -> true
                else -> intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            }
        }.getOrDefault(false)

    override fun batterySaver(): Boolean =
        runCatching {
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false
        }.getOrDefault(false)

    override fun thermalStatus(): Int =
        runCatching {
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus
                ?: PowerManager.THERMAL_STATUS_NONE
        }.getOrDefault(0)

    override fun hotspotActive(): Boolean =
        runCatching {
            // Only interfaces that are up and whose whole name matches HOTSPOT_NAME count. A null
            // name becomes empty and never matches.
            Collections.list(NetworkInterface.getNetworkInterfaces()).any { ni ->
                ni.isUp && HOTSPOT_NAME.matches(ni.name.orEmpty())
            }
        }.getOrDefault(false)

    /**
     * Null covers API below 31, a missing manager, and a null resources object.
     */
    override fun awareFreeNdp(): Int? =
        runCatching {
            if (Build.VERSION.SDK_INT < 31) return@runCatching null
            val manager = manager() ?: return@runCatching null
            Api31.freeNdp(manager)
        }.getOrNull()

    override fun characteristicsNdp(): Int? =
        runCatching {
            if (Build.VERSION.SDK_INT < 33) return@runCatching null
            val manager = manager() ?: return@runCatching null
            Api33.ndp(manager)
        }.getOrNull()

    override fun icmSupported(): Boolean =
        runCatching {
            if (Build.VERSION.SDK_INT < 33) return@runCatching false
            val manager = manager() ?: return@runCatching false
            Api33.icm(manager)
        }.getOrDefault(false)

    /**
     * Below API 33, icm and setChannel are false and ndp is 1. At 33 and above, a null data-path
     * count also becomes 1.
     */
    override fun characteristics(): AwareCapsSummary? =
        runCatching {
            val manager = manager() ?: return@runCatching null
            val chars = manager.characteristics ?: return@runCatching null
            val ssiMax = chars.maxServiceSpecificInfoLength
            val icm = if (Build.VERSION.SDK_INT >= 33) Api33.icm(manager) else false
            val setChannel = if (Build.VERSION.SDK_INT >= 33) Api33.setChannelSupported(manager) else false
            val ndp = if (Build.VERSION.SDK_INT >= 33) (Api33.ndp(manager) ?: 1) else 1
            AwareCapsSummary(ssiMax, icm, setChannel, ndp)
        }.getOrNull()

    private fun manager(): WifiAwareManager? =
        context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager

    /**
     * With a null receiver, registerReceiver only returns the current sticky battery broadcast and
     * does not register anything.
     */
    private fun batteryIntent(): Intent? =
        runCatching { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()

    /**
     * These methods are only reached after the caller has checked that SDK_INT is at least 31.
     */
    private object Api31 {
        fun freeNdp(manager: WifiAwareManager): Int? =
            manager.availableAwareResources?.availableDataPathsCount

        fun deviceAttached(manager: WifiAwareManager): Boolean? =
            manager.isDeviceAttached
    }

    /**
     * These methods are only reached after the caller has checked that SDK_INT is at least 33.
     */
    private object Api33 {
        fun ndp(manager: WifiAwareManager): Int? =
            manager.characteristics?.numberOfSupportedDataPaths

        fun icm(manager: WifiAwareManager): Boolean =
            manager.characteristics?.isInstantCommunicationModeSupported ?: false

        fun setChannelSupported(manager: WifiAwareManager): Boolean =
            manager.isSetChannelOnDataPathSupported
    }

    private companion object {
        // Interface names treated as a soft AP.
        val HOTSPOT_NAME = Regex("^(ap|softap|swlan)\\d+$")
    }
}
