package com.example.bluetoothtest

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Reports whether a Bluetooth audio output (headphones, a headset, a Bluetooth
 * speaker, or a hearing aid) is currently routed, so the call can report it
 * and, behind [GattSwitches.btAudioLoadCut] and
 * [GattSwitches.btAudioCapacityKey], act on it.
 *
 * Read-only: it only queries the output devices and the SCO state; it never
 * reconfigures audio or changes routing. With no Bluetooth audio attached, no
 * attached context, or on a read failure it reports nothing active.
 *
 * The classify logic is exposed over plain inputs so it can be unit-tested
 * without a device.
 */
object BluetoothAudioCoexistence {
    /**
     * Written as literals, these must keep matching the platform constants named beside them.
     */
    private const val TYPE_BLE_HEADSET = 26 // AudioDeviceInfo.TYPE_BLE_HEADSET
    private const val TYPE_BLE_SPEAKER = 27 // AudioDeviceInfo.TYPE_BLE_SPEAKER
    private const val TYPE_BLE_BROADCAST = 30 // AudioDeviceInfo.TYPE_BLE_BROADCAST
    private const val TYPE_HEARING_AID = 23 // AudioDeviceInfo.TYPE_HEARING_AID
    /**
     * Volatile so a context attached on one thread is seen by state() on another.
     */
    @Volatile
    private var appContext: Context? = null

    /** Holds the application context used by [state]. */
    fun attach(context: Context) {
        // The application context is held, so no Activity is kept alive by this object.
        appContext = context.applicationContext
    }

    /** Classifies a single output device type. Pure, so it is unit-testable. */
    internal fun classifyOutputType(type: Int): BluetoothAudioKind? =
        when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> BluetoothAudioKind.A2DP
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> BluetoothAudioKind.SCO
            // All three LE Audio output types fold into one kind.
            TYPE_BLE_HEADSET, TYPE_BLE_SPEAKER, TYPE_BLE_BROADCAST -> BluetoothAudioKind.LE_AUDIO
            TYPE_HEARING_AID -> BluetoothAudioKind.HEARING_AID
            else -> null
        }

    /**
     * The active Bluetooth audio in a set of output device types. Pure +
     * unit-testable; the live [state] feeds it the real outputs.
     */
    internal fun stateFor(
        outputTypes: Collection<Int>,
        scoOn: Boolean,
    ): BluetoothAudioState =
        BluetoothAudioState(outputTypes.mapNotNull(::classifyOutputType).toSet(), scoOn)

    /** One-shot snapshot of the current Bluetooth audio state. Never throws. */
    fun state(): BluetoothAudioState {
        // Without an attached context or an AudioManager, the result is no outputs and SCO off.
        val manager = appContext?.getSystemService(AudioManager::class.java) ?: return BluetoothAudioState(emptySet(), false)
        // A failing device query counts as no outputs, so state() never throws.
        val types = runCatching { manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toList() }.getOrElse { emptyList() }
        // SCO state is read separately from the device list and defaults to off if the call fails.
        val sco = runCatching { manager.isBluetoothScoOn() }.getOrDefault(false)
        return stateFor(types, sco)
    }

    /** Whether a Bluetooth audio output is in use. Read-only. */
    fun active(): Boolean = state().active

    /**
     * The user-visible one-liner, or null when no Bluetooth audio is active.
     * Names no peer; carries no identity. Pure + unit-testable.
     */
    fun advice(state: BluetoothAudioState = state()): String? =
        if (state.active) {
            "Bluetooth headphones or a speaker are in use. They share the radio with " +
                "MeshLive and can slow video or drop links. Use the phone speaker or wired " +
                "headphones for the smoothest video."
        } else {
            null
        }

    // --- Switch-gated knobs ------------------------------------------------

    /**
     * The capacity-cache-key SUFFIX to use: ".btaudio" only when Bluetooth
     * audio IS in use AND [GattSwitches.btAudioCapacityKey] is on, otherwise "".
     */
    fun capacityKeySuffix(): String = if (GattSwitches.btAudioCapacityKey && state().active) ".btaudio" else ""

    /**
     * @return
     *  [capacityKeySuffix] over a supplied [state]. Pure + unit-testable — the live
     *  [capacityKeySuffix] feeds it the real state.
     */
    // Kept identical to [capacityKeySuffix] but over a supplied [state] so it is
    // unit-testable without an Android Context.
    internal fun capacityKeySuffix(state: BluetoothAudioState): String = if (GattSwitches.btAudioCapacityKey && state.active) ".btaudio" else ""

    /**
     * The factor applied to the link's own offered load: [LOAD_CUT_FACTOR]
     * when Bluetooth audio is active AND [GattSwitches.btAudioLoadCut] is on,
     * otherwise 1.0 (no change).
     */
    fun loadFactor(): Double = if (GattSwitches.btAudioLoadCut && state().active) LOAD_CUT_FACTOR else 1.0

    /** @return [loadFactor] over a supplied [state]; pure + unit-testable. */
    // Pure companion of [loadFactor] for unit testing (no Android Context).
    internal fun loadFactor(state: BluetoothAudioState): Double = if (GattSwitches.btAudioLoadCut && state.active) LOAD_CUT_FACTOR else 1.0

    /** A compact diagnostic token for the coexistence state. */
    fun benchmarkField(state: BluetoothAudioState = state()): String = "btAudio=${state.describe()}"

    /** The load multiplier applied while a Bluetooth audio output is active. */
    const val LOAD_CUT_FACTOR = 0.6
}
