/*
 * Adapts the Wi-Fi Direct framework to the P2pPort interface. open() looks up WifiP2pManager and
 * initializes a channel on the injected looper, and each later request reads the stored manager
 * and channel, answering Failure(0) or null when either is missing. createGroup and connect check
 * the foreground gate, build a non-persistent config and pass an ActionListener that turns success
 * or the framework reason code into a P2pResult. Every result reaches the caller through deliver,
 * which catches runtime exceptions thrown by caller callbacks. closeChannel sets a volatile flag
 * before closing so the resulting disconnect is not reported as a loss, and open clears it again.
 */
package com.example.bluetoothtest

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import com.example.bluetoothtest.DirectAddressRules.LocalAddress
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * [P2pPort] over `WifiP2pManager`.
 *
 * Framework results come back through the async callbacks delivered on
 * the injected [Looper].
 *
 * The foreground gate is re-checked before creating or joining a group.
 */
internal class AndroidP2pPort(
    private val context: Context,
    private val looper: Looper,
    /**
     * Foreground gate; injectable, defaults to the live session state.
     */
    private val foregroundOk: () -> Boolean = {
        DirectPolicy.p2pForegroundOk(
            Build.VERSION.SDK_INT,
            ActiveVideoSessionService.Companion.appVisible(),
            ServiceTypePolicy.hasLocation(ActiveVideoSessionService.heldTypes),
        )
    },
) : P2pPort {
    // Both are null until open runs; manager is set as soon as the service is found, even when
    // channel initialization then fails, while channel is nulled again by closeChannel.
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null

    /**
     * Set by [closeChannel] so that a disconnect caused by our own close
     * is not reported to the `onChannelLost` callback given to [open].
     * Any other disconnect is still reported.
     */
    @Volatile
    private var closing: Boolean = false

    // Returns false when the service is missing or initialize throws; closing is reset first so a
    // channel reopened after closeChannel reports later disconnects again.
    override fun open(onChannelLost: () -> Unit): Boolean {
        closing = false
        val mgr = context.getSystemService(WifiP2pManager::class.java) ?: return false
        manager = mgr
        channel =
            runCatching {
                mgr.initialize(
                    context,
                    looper,
                    object : WifiP2pManager.ChannelListener {
                        override fun onChannelDisconnected() {
                            // A disconnect delivered during our own close()
                            // is intentional, not an outage.
                            if (!closing) deliver({ _: Unit -> onChannelLost() }, Unit)
                        }
                    },
                )
            }.getOrNull()
        return channel != null
    }

    override fun createGroup(
        ssid: String,
        psk: String,
        frequencyMhz: Int,
        done: (P2pResult) -> Unit,
    ) {
        // guarded maps exceptions thrown synchronously by the gate, the builder or the framework
        // call into typed results; failures reported later arrive through the listener instead.
        guarded(done) {
            if (!foregroundOk()) {
                deliver(done, P2pResult.NotVisible)
                // This is a non-local return out of createGroup, allowed because guarded is
                // inline, so guarded finishes with a null result and delivers nothing further.
                return
            }
            val builder =
                WifiP2pConfig.Builder()
                    .setNetworkName(ssid)
                    .setPassphrase(psk)
                    .enablePersistentMode(false)
                    .apply {
                        // A frequency of 4900 MHz or more is used exactly, so 5180 pins that
                        // channel, while 2437 or 0 takes the band branch below.
                        if (frequencyMhz >= 4900) {
                            setGroupOperatingFrequency(frequencyMhz)
                        } else {
                            // No 5 GHz frequency given: pin the 5 GHz band.
                            setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ)
                        }
                    }
            val mgr = manager
            val ch = channel
            if (mgr == null || ch == null) {
                // The same Failure(0) code is produced by guarded for an unmapped runtime
                // exception, so the code alone does not show which case occurred.
                deliver(done, P2pResult.Failure(0))
            } else {
                mgr.createGroup(ch, builder.build(), listener(done))
            }
        }
    }

    override fun connect(
        ssid: String,
        psk: String,
        frequencyMhz: Int,
        done: (P2pResult) -> Unit,
    ) {
        guarded(done) {
            if (!foregroundOk()) {
                deliver(done, P2pResult.NotVisible)
                return
            }
            val builder =
                WifiP2pConfig.Builder()
                    .setNetworkName(ssid)
                    .setPassphrase(psk)
                    .enablePersistentMode(false)
                    .apply {
                        // Unlike createGroup, any positive frequency is forwarded as is, and zero
                        // or a negative value leaves both frequency and band unset.
                        if (frequencyMhz > 0) setGroupOperatingFrequency(frequencyMhz)
                    }
            val mgr = manager
            val ch = channel
            if (mgr == null || ch == null) {
                deliver(done, P2pResult.Failure(0))
            } else {
                mgr.connect(ch, builder.build(), listener(done))
            }
        }
    }

    override fun requestGroup(done: (P2pGroup?) -> Unit) {
        val mgr = manager
        val ch = channel
        if (mgr == null || ch == null) {
            deliver(done, null)
            return
        }
        // Only the issue call is wrapped; if it throws, no framework callback will follow, so done
        // receives null exactly once below. A null info from the framework is also delivered as
        // null.
        val issued =
            runCatching {
                mgr.requestGroupInfo(ch) { info ->
                    deliver(
                        done,
                        info?.let {
                            P2pGroup(
                                networkName = it.networkName,
                                isOwner = it.isGroupOwner,
                                interfaceName = it.getInterface(),
                                frequencyMhz = it.frequency,
                            )
                        },
                    )
                }
            }.isSuccess
        if (!issued) deliver(done, null)
    }

    override fun requestConnection(done: (P2pConnection?) -> Unit) {
        val mgr = manager
        val ch = channel
        if (mgr == null || ch == null) {
            deliver(done, null)
            return
        }
        val issued =
            runCatching {
                mgr.requestConnectionInfo(ch) { info ->
                    deliver(
                        done,
                        info?.let {
                            P2pConnection(
                                groupFormed = it.groupFormed,
                                isOwner = it.isGroupOwner,
                                ownerAddress = it.groupOwnerAddress as? Inet4Address,
                            )
                        },
                    )
                }
            }.isSuccess
        if (!issued) deliver(done, null)
    }

    override fun removeGroup(done: (P2pResult) -> Unit) {
        guarded(done) {
            val mgr = manager
            val ch = channel
            if (mgr == null || ch == null) {
                deliver(done, P2pResult.Failure(0))
            } else {
                // Removal has no foreground check, unlike createGroup and connect.
                mgr.removeGroup(ch, listener(done))
            }
        }
    }

    override fun requestDeviceName(done: (String?) -> Unit) {
        val mgr = manager
        val ch = channel
        if (mgr == null || ch == null) {
            deliver(done, null)
            return
        }
        val issued =
            runCatching {
                // A null device from the framework yields a null name, the same value used when
                // the request cannot be issued.
                mgr.requestDeviceInfo(ch) { device ->
                    deliver(done, device?.deviceName)
                }
            }.isSuccess
        if (!issued) deliver(done, null)
    }

    override fun closeChannel() {
        // Mark the disconnect as intentional before tearing the channel
        // down, so it is not delivered as a channel loss.
        closing = true
        // Clearing the field before closing means requests made after this point report Failure(0)
        // or null; an exception from close is ignored.
        val ch = channel
        channel = null
        runCatching { ch?.close() }
    }

    override fun localAddresses(): List<LocalAddress> =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { nif ->
                    nif.interfaceAddresses.mapNotNull { ia ->
                        (ia.address as? Inet4Address)?.let { a ->
                            LocalAddress(nif.name, a, ia.networkPrefixLength.toInt())
                        }
                    }
                }.sortedWith(compareBy({ it.interfaceName }, { it.address.hostAddress }))
        }.getOrDefault(emptyList())

    /**
     * Run an issue step, mapping a synchronous runtime exception to the
     * typed result delivered to [done].
     */
    private inline fun guarded(
        noinline done: (P2pResult) -> Unit,
        block: () -> Unit,
    ) {
        // Null means block returned without throwing, in which case block has already delivered or
        // has started an async call. Catch order matters: the specific subclasses are tried first
        // and RuntimeException maps the rest to Failure(0), so a SecurityException becomes Denied
        // and an IllegalStateException becomes BadConfig.
        val result: P2pResult? =
            try {
                block()
                null
            } catch (e: SecurityException) {
                P2pResult.Denied
            } catch (e: IllegalArgumentException) {
                P2pResult.BadConfig
            } catch (e: UnsupportedOperationException) {
                P2pResult.BadConfig
            } catch (e: IllegalStateException) {
                P2pResult.BadConfig
            } catch (e: RuntimeException) {
                P2pResult.Failure(0)
            }
        if (result != null) deliver(done, result)
    }

    private fun listener(done: (P2pResult) -> Unit): WifiP2pManager.ActionListener =
        object : WifiP2pManager.ActionListener {
            override fun onSuccess() = deliver(done, P2pResult.Success)

            // The framework reason code is passed through unchanged inside Failure.
            override fun onFailure(reason: Int) = deliver(done, P2pResult.Failure(reason))
        }

    /**
     * Deliver to a caller-owned callback. A runtime exception thrown by
     * that callback is swallowed here and recorded as a carrier abort.
     */
    private fun <T> deliver(
        done: (T) -> Unit,
        value: T,
    ) {
        // Catching here also keeps a throwing callback from propagating into guarded, which would
        // otherwise deliver a second result to the same callback. Only RuntimeException is caught,
        // and the log call is wrapped so that a logging failure cannot escape either.
        try {
            done(value)
        } catch (t: RuntimeException) {
            runCatching {
                WifiLog.emit(
                    WifiLog.upgrade(
                        "abort",
                        "carrier" to "direct",
                        "reason" to "callback_${t.javaClass.simpleName}",
                    ),
                )
            }
        }
    }
}
