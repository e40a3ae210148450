/*
 * Keeps the last published Wi-Fi switch state, read from three feature flags, and notifies
 * listeners only when it changes. publish compares with last and updates it before notifying. Each
 * listener failure is reported, so the remaining listeners still run. Debug builds throw when
 * isPublishThread returns false. resetForTest restores the listeners, the state and both hooks.
 */
package com.example.bluetoothtest

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

object WifiSwitchHub {
    interface Listener {
        fun onSwitchesChanged(
            old: WifiSwitches,
            now: WifiSwitches,
        )
    }

    /**
     * Starting value of last, so a first publish with every switch off notifies nobody.
     */
    val OFF = WifiSwitches(false, false, false)
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    private var last = OFF

    @Volatile
    var isPublishThread: () -> Boolean = { true }

    private val DEFAULT_REPORT: (String) -> Unit = { line -> runCatching { Log.w("BluetoothVideo", line) } }

    @Volatile
    var reportListenerFailure: (String) -> Unit = DEFAULT_REPORT

    fun of(snapshot: FeatureSnapshot): WifiSwitches =
        WifiSwitches(
            snapshot.isOn("wifi_carrier"),
            snapshot.isOn("wifi_wider_reach"),
            snapshot.isOn("wifi_direct"),
        )

    fun current(): WifiSwitches = of(FeatureCatalog.current)

    fun anyOn(): Boolean = current().any

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun publish(now: WifiSwitches = current()) {
        if (BuildConfig.DEBUG && !isPublishThread()) {
            throw IllegalStateException("WifiSwitchHub.publish off the main thread")
        }
        val old = last
        if (old == now) return
        last = now
        // A CopyOnWriteArraySet lets listeners add or remove themselves during this loop, and it
        // stores a duplicate listener once.
        for (listener in listeners) {
            runCatching { listener.onSwitchesChanged(old, now) }
                .onFailure { t ->
                    reportListenerFailure(
                        "wifi_switch_listener_failed | listener=${listener.javaClass.name} | error=${t.javaClass.name}",
                    )
                }
        }
    }

    /**
     * True only when carrier goes from on to off; other switches are ignored.
     */
    fun carrierTurnedOff(
        old: WifiSwitches,
        new: WifiSwitches,
    ): Boolean = old.carrier && !new.carrier

    internal fun resetForTest() {
        listeners.clear()
        last = OFF
        isPublishThread = { true }
        reportListenerFailure = DEFAULT_REPORT
    }
}
