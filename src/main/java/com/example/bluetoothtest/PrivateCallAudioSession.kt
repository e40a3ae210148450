/*
 * Manages call audio routing for the lifetime of one call. Setup runs on the shared audio command
 * queue: it saves the prior mode and speakerphone state, requests focus, switches the call mode
 * and applies the first route. Every route change funnels through applyRoute. It combines the
 * user's explicit choices, the devices present and the OS's acceptance into `output` and
 * `speakerOn`. Device add/remove callbacks, the communication-device listener and user calls all
 * re-enter applyRoute. close() sets `closed` first and then restores the saved state on the queue.
 */
package com.example.bluetoothtest

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Owns one call's audio route from construction until close(). Construction starts setup
 * immediately. close() must be called to unregister listeners and restore the saved mode and
 * speakerphone state.
 */
class PrivateCallAudioSession(
    private val context: Context,
    private val startOnSpeaker: Boolean = true,
    private val onRouteChanged: (() -> Unit)? = null,
    private val allowBluetoothOutput: Boolean = false,
    onFocusAction: ((FocusAction) -> Unit)? = null,
    private val openQueued: Boolean = false,
) : Closeable {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Captured at the start of setup and written back in close(), together with
     * previousSpeakerphone.
     */
    private var previousMode = 0
    private var previousSpeakerphone = false
    /**
     * Volatile because the queued setup block and close() may run on different threads. A queued
     * setup that sees it set skips opening entirely.
     */
    @Volatile private var closed = false
    /**
     * Only explicit applyRoute calls set this. It lets a user's speaker tap override a wired
     * headset in callOutputFor until a newly plugged headset clears it.
     */
    private var explicitSpeakerChoice = false
    /**
     * Updated on every applyRoute, so a re-assert re-requests the most recent speaker state rather
     * than the initial one.
     */
    private var lastSpeakerRequested = startOnSpeaker
    private var explicitOutput: CallOutput? = null
    /**
     * -1 means no specific device was picked. Otherwise it is the id of the device chosen in the
     * sheet, which is preferred when matching a Bluetooth device.
     */
    private var explicitDeviceId = -1
    private var communicationDeviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    /**
     * Type of the device the OS last accepted on API 31+, or null when none was. logRoute reports
     * it.
     */
    @Volatile private var loggedDeviceType: Int? = null
    private val reassertLimiter = RouteReassertLimiter()

    /** The active output device. Also valid before API 31, where communication
     *  devices do not exist and routing is speakerphone-based. */
    @Volatile var output: CallOutput = CallOutput.SPEAKER
        private set

    /**
     * True only when the accepted output is SPEAKER. Reassigned together with `output` at the end
     * of every applyRoute.
     */
    @Volatile var speakerOn = true
        private set

    /** Whether a built-in earpiece exists on this handset, so "quiet route"
     *  checks never assume one will be there to switch to. */
    val earpieceAvailable = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }

    /** Listens for outputs appearing or disappearing while a call is underway. */
    private val deviceCallback = object : AudioDeviceCallback() {
        // A newly added wired sink clears any explicit speaker and sheet choice. callOutputFor
        // then falls through to the wired rule and picks the headset. Other added sinks only
        // notify the listener, so options can refresh.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            val currentOutput = output
            val headsetPlugged = addedDevices.any {
                it.isSink && it.type in WIRED_CALL_OUTPUT_TYPES
            }
            when {
                // A newly plugged wired headset always takes the call audio.
                currentOutput != CallOutput.WIRED_HEADSET && headsetPlugged -> {
                    // Without this reset, an earlier explicit speaker tap would keep the route on
                    // the speaker despite the new headset.
                    explicitSpeakerChoice = false
                    explicitOutput = null
                    applyRoute(startSpeaker = false, explicit = false, event = "headset_added")
                    onRouteChanged?.invoke()
                }
                // Bluetooth is never selected automatically when it connects.
                addedDevices.any { it.isSink } -> onRouteChanged?.invoke()
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            val currentOutput = output
            when {
                // The presence check keeps the headset route while any other wired output is still
                // connected, e.g. when one of two wired devices goes away.
                currentOutput == CallOutput.WIRED_HEADSET &&
                    removedDevices.any { it.isSink && it.type in WIRED_CALL_OUTPUT_TYPES } &&
                    !wiredHeadsetPresent() -> {
                    // Unplugging returns the call to its starting route.
                    explicitOutput = null
                    // explicitSpeakerChoice is left as it was, so an earlier explicit speaker tap
                    // still applies to the restored route.
                    applyRoute(startOnSpeaker, explicit = false, event = "headset_removed")
                    onRouteChanged?.invoke()
                }
                // bluetoothOutputPresent() is false when Bluetooth output is not allowed. A
                // disallowed session therefore treats any Bluetooth removal as the last one.
                currentOutput == CallOutput.BLUETOOTH &&
                    removedDevices.any { it.isSink && it.type in BLUETOOTH_CALL_OUTPUT_TYPES } &&
                    !bluetoothOutputPresent() -> {
                    explicitOutput = null
                    applyRoute(startOnSpeaker, explicit = false, event = "bluetooth_removed")
                    onRouteChanged?.invoke()
                }
                // Any other sink removal leaves the route alone and only notifies the listener.
                removedDevices.any { it.isSink } -> onRouteChanged?.invoke()
            }
        }
    }

    /**
     * Told after every route change whether the accepted output is anything other than the
     * earpiece.
     */
    private val proximity = ProximityScreenOff(PowerManagerProximityLock.create(context))
    /** Non-null only when a focus-action callback was supplied. */
    private val audioFocus = onFocusAction?.let { CallAudioFocus(context, it) }

    /**
     * Each step in `open` depends on the earlier ones: the saved mode must be read before
     * setCallMode overwrites it, and the route is applied before listeners start re-asserting it.
     */
    init {
        // Setup runs on the shared audio command queue. When openQueued, it is
        // posted and CallAudioOpenGate is released once it has finished (or was
        // skipped because the session closed first).
        val open = {
            previousMode = audioManager.mode
            previousSpeakerphone = speakerphoneNow()
            audioFocus?.request()
            setCallMode()
            applyRoute(startSpeaker = startOnSpeaker, explicit = false, event = "start")
            runCatching { audioManager.registerAudioDeviceCallback(deviceCallback, null) }
            registerCommunicationDeviceListener()
        }
        // The gate is counted down in `finally`, so waiters are released even if setup throws or
        // is skipped because the session closed first.
        if (openQueued) {
            val done = CallAudioOpenGate.shared.expect()
            AudioCommandQueue.shared.post("call_audio_open") {
                try {
                    if (!closed) {
                        open()
                        onRouteChanged?.invoke()
                    }
                } finally {
                    done.countDown()
                }
            }
        } else {
            // The unqueued path involves no gate and does not invoke onRouteChanged after setup.
            AudioCommandQueue.shared.run("call_audio_open", open)
        }
    }

    /** Whether an output quieter than the speaker exists on this handset. */
    val quietRouteAvailable: Boolean
        get() = earpieceAvailable || wiredHeadsetPresent() || bluetoothOutputPresent()

    /**
     * Built from the current sinks minus watches. Bluetooth entries are permitted only when
     * Bluetooth output is allowed on API 31+.
     */
    fun outputOptions(): List<CallOutputOption> =
        CallOutputChoices.options(outputSinks(), bluetoothOutputAllowed())

    /**
     * Returns whether the OS ended up on the chosen output. For example, picking BLUETOOTH after
     * the device vanished makes callOutputFor fall through to the earpiece, so this returns false.
     */
    fun selectOutput(option: CallOutputOption): Boolean {
        explicitOutput = option.output
        explicitDeviceId = option.deviceId
        applyRoute(
            startSpeaker = option.output == CallOutput.SPEAKER,
            explicit = true,
            event = "sheet"
        )
        return output == option.output
    }

    fun onForegroundHeld() {
        audioFocus?.onForegroundHeld()
    }

    private fun speakerphoneNow(): Boolean = audioManager.isSpeakerphoneOn

    /**
     * Picks the mode from USB-headset presence, OEM traits and switches. On API 31+ with the wait
     * switch on, it blocks up to 500 ms for confirmation that the mode actually changed.
     */
    private fun setCallMode() {
        val usbHeadsetConnected = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
        val traits = DeviceTraits.current()
        val selected = CallRoutingPolicy.callMode(
            usbHeadsetConnected,
            traits.oemSkin,
            AudioSwitches.usbHeadsetModeNormal,
            startOnSpeaker
        )
        // The fast path applies when waiting is disabled, the API is below 31, or the mode is
        // already the target, so no callback would arrive.
        if (!AudioSwitches.modeChangeWait || Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            audioManager.mode == selected
        ) {
            audioManager.mode = selected
            return
        }
        // API 31+: wait briefly for the mode-changed callback confirming the switch.
        val latch = java.util.concurrent.CountDownLatch(1)
        // Only a callback reporting the target mode releases the latch. Intermediate modes are
        // ignored.
        val listener = AudioManager.OnModeChangedListener { mode ->
            if (mode == selected) latch.countDown()
        }
        // Runs callbacks inline on whichever thread delivers them, so the latch can be released
        // while this thread waits.
        val executor = Executor { command -> command.run() }
        runCatching { audioManager.addOnModeChangedListener(executor, listener) }
        val start = SystemClock.elapsedRealtime()
        audioManager.mode = selected
        // A timeout or interruption yields false. Either way the listener is removed and the
        // outcome is only logged, not acted on.
        val observed = runCatching { latch.await(500, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        runCatching { audioManager.removeOnModeChangedListener(listener) }
        android.util.Log.i(
            "BluetoothVideo",
            "BENCHMARK call_audio_mode: target=$selected | callback=$observed | waited_ms=${SystemClock.elapsedRealtime() - start}"
        )
    }

    /** Watches the platform's communication device for the whole call, so a
     *  route changed by the system can be re-asserted (rate-limited). */
    private fun registerCommunicationDeviceListener() {
        // Communication devices only exist from API 31, so earlier releases get no re-assert
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val listener = AudioManager.OnCommunicationDeviceChangedListener { device ->
            onCommunicationDeviceChanged(device)
        }
        communicationDeviceListener = listener
        runCatching {
            // Callbacks arrive on the main thread, so onCommunicationDeviceChanged and its
            // applyRoute run there rather than on the audio queue.
            audioManager.addOnCommunicationDeviceChangedListener(context.mainExecutor, listener)
        }
    }

    /**
     * Logs every platform device change while open. It re-applies the route only when re-assert is
     * enabled, the policy entry is active, the policy judges the device wrong for `output`, and
     * the limiter permits it.
     */
    private fun onCommunicationDeviceChanged(device: AudioDeviceInfo?) {
        if (!closed) {
            android.util.Log.i(
                "BluetoothVideo",
                "BENCHMARK call_audio_route: event=platform_device | communicationDevice=${device?.type ?: "none"} | output=${output.name}"
            )
        }
        if (closed || !AudioSwitches.routeReassert ||
            !AudioSwitches.policyActive(ROUTE_ENTRY_ID)
        ) return
        if (!CallRoutingPolicy.needsReassert(device?.type, output)) return
        // Guards against a loop in which the platform keeps moving the device and every re-assert
        // triggers another change.
        if (!reassertLimiter.allow(SystemClock.elapsedRealtime())) {
            android.util.Log.i(
                "BluetoothVideo",
                "BENCHMARK call_audio_route: event=reassert_skipped | reason=rate_limit | platformDevice=${device?.type ?: "none"} | output=${output.name}"
            )
            return
        }
        // Passes explicit = false, so re-asserting never changes explicitSpeakerChoice.
        applyRoute(lastSpeakerRequested, explicit = false, event = "reassert")
        onRouteChanged?.invoke()
    }

    /**
     * Counts any output of a wired call type, including ones that are not the device just added or
     * removed.
     */
    private fun wiredHeadsetPresent(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in WIRED_CALL_OUTPUT_TYPES }

    /**
     * Bluetooth is offered only when the constructor allowed it and the API is 31+. The pre-31
     * speakerphone path cannot target it.
     */
    private fun bluetoothOutputAllowed(): Boolean =
        allowBluetoothOutput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun bluetoothOutputPresent(): Boolean {
        if (!bluetoothOutputAllowed()) return false
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in BLUETOOTH_CALL_OUTPUT_TYPES }
    }

    /** Selectable call outputs, with watch devices excluded. */
    private fun outputSinks(): List<AudioSink> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { AudioSink(it.type, it.productName?.toString().orEmpty(), it.id) }
            .let(CallRoutingPolicy::withoutWatches)

    /**
     * Turning the speaker off with no quiet route available is refused and returns the unchanged
     * state. Explicit calls drop any sheet choice; layout calls keep it, so the sheet choice still
     * wins in callOutputFor.
     */
    fun setSpeakerOn(speaker: Boolean, explicit: Boolean = true): Boolean {
        if (!speaker && !quietRouteAvailable) return speakerOn
        if (explicit) explicitOutput = null
        applyRoute(
            startSpeaker = speaker,
            explicit = explicit,
            event = if (explicit) "user" else "layout"
        )
        return speakerOn
    }

    /**
     * Works out the wanted output, asks the OS for it, then records what the OS actually accepted.
     * That accepted value, not the request, drives `output`, `speakerOn` and proximity.
     */
    private fun applyRoute(startSpeaker: Boolean, explicit: Boolean, event: String) {
        if (explicit) explicitSpeakerChoice = startSpeaker
        lastSpeakerRequested = startSpeaker
        val requested = callOutputFor(
            startSpeaker,
            explicitSpeakerChoice,
            wiredHeadsetPresent(),
            earpieceAvailable,
            explicitOutput,
            bluetoothOutputPresent()
        )
        /** Verified against the OS: the output we record must be what the
         *  device actually accepted, not merely what we asked for. */
        val accepted: CallOutput = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only devices the platform offers for communication can be set; anything else is
            // dropped from the candidates.
            val available = audioManager.availableCommunicationDevices
            // With the policy active, candidates come back as ids. mapNotNull discards any id that
            // is not among the available devices.
            val candidates = if (AudioSwitches.policyActive(ROUTE_ENTRY_ID)) {
                val byId = available.associateBy { it.id }
                CallRoutingPolicy.candidatesFor(
                    requested,
                    available.map { firstParty ->
                        CallRoutingPolicy.Candidate(
                            firstParty.type,
                            firstParty.productName?.toString().orEmpty(),
                            firstParty.id
                        )
                    },
                    explicitDeviceId
                ).mapNotNull { byId[it.id] }
            } else {
                // The legacy path tries at most one device. For Bluetooth it prefers the id chosen
                // in the sheet and falls back to any Bluetooth device.
                val matchingDevice = when (requested) {
                    CallOutput.SPEAKER -> available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    CallOutput.EARPIECE -> available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    CallOutput.WIRED_HEADSET -> available.firstOrNull { it.type in WIRED_CALL_OUTPUT_TYPES }
                    CallOutput.BLUETOOTH -> available.firstOrNull {
                        it.type in BLUETOOTH_CALL_OUTPUT_TYPES &&
                            (explicitDeviceId == -1 || it.id == explicitDeviceId)
                    } ?: available.firstOrNull { it.type in BLUETOOTH_CALL_OUTPUT_TYPES }
                }
                listOfNotNull(matchingDevice).take(1)
            }
            // Each candidate is tried with setCommunicationDevice. From its use here, the result
            // pairs the accepted device with a count of rejections, or is null when nothing was
            // accepted.
            val acceptanceResult = CallRoutingPolicy.pickFirstAccepted(candidates) { candidate ->
                audioManager.setCommunicationDevice(candidate)
            }
            loggedDeviceType = acceptanceResult?.first?.type
            // Logs only failures or partial rejections. With no result, `rejected` reports all
            // candidates, e.g. 2 of 2.
            if (acceptanceResult == null || acceptanceResult.second > 0) {
                android.util.Log.i(
                    "BluetoothVideo",
                    "BENCHMARK call_audio_route: event=device_set | wanted=${requested.name} | candidates=${candidates.size} | rejected=${acceptanceResult?.second ?: candidates.size} | accepted=${acceptanceResult != null}"
                )
            }
            // When every candidate was rejected, the output is read back from the platform's
            // current communication device rather than assumed.
            if (acceptanceResult == null) currentOutputS() else requested
        } else {
            // Before API 31 the only lever is speakerphone on or off. The value is read back
            // afterward because the OS may not honor the write.
            audioManager.isSpeakerphoneOn = requested == CallOutput.SPEAKER
            if (audioManager.isSpeakerphoneOn) CallOutput.SPEAKER
            else if (requested == CallOutput.SPEAKER) {
                // Pre-API-31: speaker was asked for but not granted; a wired
                // headset takes over when one is present.
                if (wiredHeadsetPresent()) CallOutput.WIRED_HEADSET else CallOutput.EARPIECE
            } else if (requested == CallOutput.BLUETOOTH) {
                // Before API 31 there is no way to set a Bluetooth route, so the output is
                // inferred from speakerphone state alone.
                currentOutputPreS()
            } else {
                requested
            }
        }
        // These three updates come after the OS call, so the published state always reflects the
        // accepted route.
        output = accepted
        speakerOn = accepted == CallOutput.SPEAKER
        proximity.onSpeakerChanged(accepted != CallOutput.EARPIECE)
        logRoute(event, requested)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun currentOutputS(): CallOutput = when (audioManager.communicationDevice?.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallOutput.EARPIECE
        in WIRED_CALL_OUTPUT_TYPES -> CallOutput.WIRED_HEADSET
        in BLUETOOTH_CALL_OUTPUT_TYPES -> CallOutput.BLUETOOTH
        else -> CallOutput.SPEAKER
    }

    @Suppress("DEPRECATION")
    private fun currentOutputPreS(): CallOutput =
        if (audioManager.isSpeakerphoneOn) CallOutput.SPEAKER else CallOutput.EARPIECE

    /**
     * On API 31+ the device field shows the type last accepted by applyRoute, or "none" when
     * nothing was accepted.
     */
    private fun logRoute(event: String, requested: CallOutput) {
        val communicationDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            loggedDeviceType?.let { "requested:$it" } ?: "none"
        } else {
            "n/a"
        }
        android.util.Log.i(
            "BluetoothVideo",
            "BENCHMARK call_audio_route: event=$event | requested=${requested.name} | output=${output.name} | mode=${audioManager.mode} | modeInCommunication=${audioManager.mode == AudioManager.MODE_IN_COMMUNICATION} | communicationDevice=$communicationDevice | speakerphone=${audioManager.isSpeakerphoneOn} | sdk=${Build.VERSION.SDK_INT}"
        )
    }

    /**
     * Idempotent. `closed` is set before the offload, so a setup still queued will skip, and route
     * callbacks stop re-asserting immediately.
     */
    override fun close() {
        if (closed) return
        closed = true
        proximity.close()
        AudioCommandQueue.shared.offload("call_audio_close") {
            runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                communicationDeviceListener?.let {
                    runCatching { audioManager.removeOnCommunicationDeviceChangedListener(it) }
                }
            }
            // Restoration order: focus is abandoned, the communication device is cleared,
            // speakerphone is restored, and the saved mode is restored last.
            audioFocus?.abandon()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = previousSpeakerphone
            audioManager.mode = previousMode
        }
    }

    /**
     * Checked through AudioSwitches.policyActive by both the route-setting and re-assert paths.
     */
    private companion object {
        /** Entry id for call-route-set-result-and-reassert alone. */
        const val ROUTE_ENTRY_ID = "call-route-set-result-and-reassert"
    }
}

/**
 * The output a route request asks for. A device picked in the sheet wins while it is still there;
 * then a wired headset, unless the user explicitly chose the speaker; then the speaker when
 * [startSpeaker], else the earpiece, else Bluetooth (never taken on its own otherwise), else the
 * speaker, the one output every phone has.
 */
internal fun callOutputFor(
    startSpeaker: Boolean,
    explicitSpeakerChoice: Boolean,
    wiredPresent: Boolean,
    earpieceAvailable: Boolean,
    explicitOutput: CallOutput?,
    bluetoothPresent: Boolean,
): CallOutput = when {
    // Sheet choices are honored only while their device is still present. A Bluetooth choice whose
    // device is gone falls through to the general rules below.
    explicitOutput == CallOutput.WIRED_HEADSET && wiredPresent -> CallOutput.WIRED_HEADSET
    explicitOutput == CallOutput.BLUETOOTH && bluetoothPresent -> CallOutput.BLUETOOTH
    explicitOutput == CallOutput.EARPIECE && earpieceAvailable -> CallOutput.EARPIECE
    // An explicit speaker choice needs no presence check.
    explicitOutput == CallOutput.SPEAKER -> CallOutput.SPEAKER
    // The headset loses only when the user explicitly chose the speaker and the speaker is still
    // requested. For example, after a speaker tap, setSpeakerOn(false, explicit = false) passes
    // startSpeaker = false, so the headset wins again.
    wiredPresent && !(explicitSpeakerChoice && startSpeaker) -> CallOutput.WIRED_HEADSET
    startSpeaker -> CallOutput.SPEAKER
    earpieceAvailable -> CallOutput.EARPIECE
    // Reached only when the speaker was not requested, no headset is present and there is no
    // earpiece, e.g. an earpiece-less device with Bluetooth connected.
    bluetoothPresent -> CallOutput.BLUETOOTH
    else -> CallOutput.SPEAKER
}
