package com.example.bluetoothtest

import android.app.Application
import android.content.Context
import android.os.Looper

class MeshLiveApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Each startup step is isolated so one failure does not skip the steps after it.
        // Install the crash handler before anything else so an early startup failure is captured.
        runCatching { CrashReports.install(this) }
        // This step is not wrapped, so a throw here ends onCreate and skips every later step.
        AppLanguage.initialize(this)
        // Device policies match on the runtime and controller traits, so they are read first.
        runCatching { DeviceTraitsProbe.attach(this) }
        runCatching { DeviceTraits.attachBluetoothAdapter(getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter) }
        runCatching { snapshotFeatures(this) }
        runCatching { PersonPolicy.install(this) }
        runCatching { DiscoverableWhenNeutral.install(this) }
        runCatching { WifiRadio.attach(this) }
        runCatching { RealWifiEnv.attach(this) }
        // One Wi-Fi switch-state source: the hub records whether it publishes on the main looper,
        // and the hop gate and the radio both read the hub's current switches.
        runCatching {
            WifiSwitchHub.isPublishThread = {
                Looper.myLooper() == Looper.getMainLooper()
            }
            WifiHopGate.switchSource = {
                WifiSwitchHub.current()
            }
            WifiRadio.switchSource = WifiSwitchSource {
                WifiSwitchHub.current()
            }
        }
        runCatching { DirectBearerFactory.attach(this) }
        runCatching { DirectStartupSweep.run(this) }
        runCatching { PeerMemoryStartup.run(this) }
        // The generated names' word lists, loaded once; without them no generated name is derived.
        runCatching { StrangerNames.install(this) }
        // Rotating discovery keys its ids to the node identity the app opens everywhere else; a
        // pending wipe (WipeGuard) or a missing keystore leaves discovery quiet.
        runCatching { RotatingDiscovery.init(this, AndroidNodeIdentityStore().getOrCreate().nodeId) }
        runCatching { BluetoothEpoch.attach(this) }
        runCatching { ScanRuntime.attach(this) }
    }

    companion object {
        /**
         * Registers the feature catalog and refreshes it with the flags and the advanced-settings
         * switch stored in the video settings preferences.
         */
        internal fun snapshotFeatures(context: Context) {
            AppFeatures.registerAll()
            val prefs = context.getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)
            FeatureCatalog.refresh(
                false,
                { null },
                { key -> if (prefs.contains(key)) prefs.getBoolean(key, false) else null },
                prefs.getBoolean("advanced_settings", false),
            )
        }
    }
}
