/*
 * Builds Wi-Fi Aware discovery configs and data-path network requests. Publish and subscribe
 * configs start discovery sessions. A resulting session, a PeerHandle and a 32-byte PMK then
 * become a WifiAwareNetworkSpecifier, which request() wraps in a NetworkRequest. Newer APIs are
 * reached only through the nested Api30 and Api33 objects, after SDK_INT checks.
 */
package com.example.bluetoothtest

import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.Build

/**
 * Фабрика PublishConfig / SubscribeConfig / WifiAwareNetworkSpecifier.
 * Вызовы API 30+ и 33+ — за SDK_INT-гардами:
 *   - PMK (32 байта) задаётся через setPmk (API 30).
 *   - InstantCommunicationMode (API 33) — опционально.
 *
 * Ranging выключен (setRangingEnabled(false)).
 *
 * setChannelFrequencyMhz(hint) (API 33): подсказка канала; обязательной она
 * становится только при requireChannel.
 */
object AwareConfigs {

    fun publish(
        serviceName: String,
        ttlSec: Int,
        icm: Boolean,
    ): PublishConfig = PublishConfig.Builder().apply {
        setServiceName(serviceName)
        // Solicited publishing answers subscribers rather than broadcasting, so it pairs with the
        // active subscribe type that subscribe() sets.
        setPublishType(PublishConfig.PUBLISH_TYPE_SOLICITED)
        setTtlSec(ttlSec)
        setTerminateNotificationEnabled(true)
        setRangingEnabled(false)
        // Below API 33 the icm flag is silently dropped and the config is built without instant
        // communication mode.
        if (icm && Build.VERSION.SDK_INT >= 33) {
            Api33.icm(this)
        }
    }.build()

    fun subscribe(
        serviceName: String,
        ttlSec: Int,
        icm: Boolean,
    ): SubscribeConfig = SubscribeConfig.Builder().apply {
        setServiceName(serviceName)
        setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_ACTIVE)
        setTtlSec(ttlSec)
        setTerminateNotificationEnabled(true)
        if (icm && Build.VERSION.SDK_INT >= 33) {
            Api33.icm(this)
        }
    }.build()

    /**
     * Сторона-responder: publish сессия + peerHandle, слушает порт [port].
     */
    fun responderSpecifier(
        session: PublishDiscoverySession,
        peer: PeerHandle,
        pmk: ByteArray,
        port: Int,
        hintMhz: Int?,
        requireChannel: Boolean = false,
    ): WifiAwareNetworkSpecifier {
        // Both checks throw IllegalArgumentException before any builder is created, e.g. a 16-byte
        // PMK or API 29 fails here.
        require(pmk.size == 32)
        require(Build.VERSION.SDK_INT >= 30)
        val b = Api30.specifier(WifiAwareNetworkSpecifier.Builder(session, peer), pmk).setPort(port)
        // On API 30–32 the hint is ignored, so requireChannel has no effect there either.
        if (hintMhz != null && Build.VERSION.SDK_INT >= 33) {
            Api33.hint(b, hintMhz, requireChannel)
        }
        return b.build()
    }

    /** Сторона-инициатор: subscribe сессия + peerHandle. */
    fun initiatorSpecifier(
        session: SubscribeDiscoverySession,
        peer: PeerHandle,
        pmk: ByteArray,
        hintMhz: Int?,
        requireChannel: Boolean = false,
    ): WifiAwareNetworkSpecifier {
        require(pmk.size == 32)
        require(Build.VERSION.SDK_INT >= 30)
        // No port is set on the initiator side; only the responder listens on one.
        val b = Api30.specifier(WifiAwareNetworkSpecifier.Builder(session, peer), pmk)
        if (hintMhz != null && Build.VERSION.SDK_INT >= 33) {
            Api33.hint(b, hintMhz, requireChannel)
        }
        return b.build()
    }

    /**
     * TRANSPORT_WIFI_AWARE plus the specifier ties the request to that one peer's data path.
     */
    fun request(specifier: WifiAwareNetworkSpecifier): NetworkRequest =
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()

    /**
     * setPmk exists only from API 30, so it is called only after the SDK_INT requirement in the
     * specifier functions.
     */
    private object Api30 {
        fun specifier(
            b: WifiAwareNetworkSpecifier.Builder,
            pmk: ByteArray,
        ): WifiAwareNetworkSpecifier.Builder = b.setPmk(pmk)
    }

    private object Api33 {
        fun icm(b: PublishConfig.Builder) {
            b.setInstantCommunicationModeEnabled(true, 2)
        }

        fun icm(b: SubscribeConfig.Builder) {
            b.setInstantCommunicationModeEnabled(true, 2)
        }

        fun hint(b: WifiAwareNetworkSpecifier.Builder, mhz: Int, required: Boolean) {
            // With required false the frequency is only a preference; with true the data path is
            // limited to that channel.
            b.setChannelFrequencyMhz(mhz, required)
        }
    }
}
