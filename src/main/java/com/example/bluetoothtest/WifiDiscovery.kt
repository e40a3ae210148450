package com.example.bluetoothtest

import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock

/**
 * The wider-reach runtime: the native Wi-Fi Aware link, the offers it serves and the Aware
 * discovery it dials through. Built on the first [nativeLink] while wider reach is on; a dial
 * holds a dial intent for its whole run, and while any intent is held discovery subscribes.
 */
object WifiDiscovery {
    private val intents = DialIntents(SystemClock::elapsedRealtime, TAP_WINDOW_MS)
    private val registry = WifiOfferRegistry()

    @Volatile
    private var link: WifiNativeLink? = null

    /** Wider reach only counts while the carrier switch is on as well. */
    fun widerReachOn(): Boolean = WifiRadio.switchSource.read().let { it.carrier && it.widerReach }

    /** The native link, started on first use; null while wider reach is off. */
    fun nativeLink(): WifiNativeLink? {
        if (!widerReachOn()) return null
        link?.let { return it }
        return synchronized(this) { link ?: start().also { link = it } }
    }

    /** A dial began: discovery subscribes until the matching [endDialIntent]. */
    fun beginDialIntent() {
        intents.beginDial()
        applyGate()
    }

    fun endDialIntent() {
        intents.endDial()
        applyGate()
    }

    private fun start(): WifiNativeLink {
        val native = WifiNativeLink(registry, WifiRadio::decide, WifiRadio::freeNdp)
        val aware = AwareDiscovery(
            registry,
            native,
            // Sightings stay in the discovery (latest by key), where the dial looks them up.
            object : AwareDiscovery.Sink {
                override fun onSighting(sighting: WifiSighting) = Unit
                override fun onLost(key: String?) = Unit
            },
            WifiRadio::decide,
            { WifiRadio.characteristics()?.maxServiceSpecificInfoLength ?: 255 },
        )
        native.discovery = aware
        registry.addListener { aware.onOffersChanged() }
        WifiRadio.registerDiscoveryPauser(object : DiscoveryPauser {
            override fun pauseDiscovery(owner: String) = aware.pause(owner)
            override fun resumeDiscovery(owner: String) = aware.resume(owner)
        })
        return native
    }

    private fun applyGate() {
        val aware = link?.discovery ?: return
        val facts = WifiRadio.facts()
        val held = ActiveVideoSessionService.heldTypes
        aware.apply(
            WifiDiscoveryGate.decide(
                WifiDiscoveryGate.Inputs(
                    widerReach = widerReachOn(),
                    awareAllowed = WifiEligibility.decide(facts).aware,
                    sdkInt = Build.VERSION.SDK_INT,
                    activityStarted = ActiveVideoSessionService.appVisible(),
                    connectedDeviceServiceHeld =
                        (held and ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) != 0,
                    locationServiceHeld = ServiceTypePolicy.hasLocation(held),
                    locationServiceAvailable = facts.permissionFineLocation && facts.locationEnabled,
                    wantPublish = registry.current() != null,
                    wantSubscribe = intents.active(),
                ),
            ),
        )
    }

    /** How long a noted tap keeps discovery wanted before its dial begins. */
    private const val TAP_WINDOW_MS = 10_000L
}
