package com.example.bluetoothtest

import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Android-free model of which output candidates call-audio routing may
 * consider for each [CallOutput]. Works on plain value objects so the policy
 * can be tested without mocking the Android audio APIs.
 */
internal object CallRoutingPolicy {
    const val MODE_CHANGE_WAIT_MS = 500L

    /** Whether [productName] looks like the product name of a watch. */
    fun isWatchName(productName: String?): Boolean =
        productName?.contains(" watch", ignoreCase = true) == true

    /** [sinks] with any Bluetooth call-output sink whose name marks it as a watch removed. */
    fun withoutWatches(sinks: List<AudioSink>): List<AudioSink> =
        sinks.filterNot { it.type in BLUETOOTH_CALL_OUTPUT_TYPES && isWatchName(it.name) }

    /** A routing candidate: type+name (watch filtering) and [id] (which one to commit). */
    data class Candidate(val type: Int, val name: String, val id: Int)

    /** [withoutWatches], applied to routing candidates. */
    fun withoutWatchCandidates(candidates: List<Candidate>): List<Candidate> =
        candidates.filterNot { it.type in BLUETOOTH_CALL_OUTPUT_TYPES && isWatchName(it.name) }

    /**
     * The candidates usable for [wanted]: watches are dropped, then every
     * candidate whose type doesn't fit [wanted]. For [CallOutput.BLUETOOTH] the
     * explicitly picked [explicitDeviceId] is moved first, the rest keep their
     * order. [-1] disables the preference.
     */
    fun candidatesFor(
        wanted: CallOutput,
        devices: List<Candidate>,
        explicitDeviceId: Int,
    ): List<Candidate> {
        // Watches are dropped before type filtering, and both steps keep the input order that the
        // Bluetooth preference relies on.
        val base = withoutWatchCandidates(devices)
        val routed = base.filter { it.type in typesFor(wanted) }
        // -1 means no explicit pick, and other outputs never reorder.
        return if (wanted == CallOutput.BLUETOOTH && explicitDeviceId != -1) {
            // Booleans sort false before true, so descending puts the id match first. The sort is
            // stable, so ids [3, 7, 9] with explicit 7 become [7, 3, 9]. With no match the order
            // is unchanged.
            routed.sortedByDescending { it.id == explicitDeviceId }
        } else {
            routed
        }
    }

    /** Device types acceptable for [output]. */
    fun typesFor(output: CallOutput): Set<Int> = when (output) {
        // This `when` has no else, so a new CallOutput value will not compile until it gets a type
        // set here.
        CallOutput.SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        CallOutput.EARPIECE -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        CallOutput.WIRED_HEADSET -> WIRED_CALL_OUTPUT_TYPES
        CallOutput.BLUETOOTH -> BLUETOOTH_CALL_OUTPUT_TYPES
    }

    /**
     * First candidate the [set] lambda accepts, plus how many were rejected before it,
     * or null when none is accepted. Walking the list this way lets a device that
     * refuses selection be skipped in favour of the next candidate.
     */
    fun <T> pickFirstAccepted(candidates: List<T>, set: (T) -> Boolean): Pair<T, Int>? {
        // The index of the accepted candidate equals the number rejected before it. `set` runs in
        // list order and stops at the first true, so later candidates are never tried. An empty
        // list, or one where all are refused, yields null.
        candidates.forEachIndexed { idx, c -> if (set(c)) return c to idx }
        return null
    }

    /**
     * Whether the route must be re-asserted because [currentType] is not in the
     * set of types for [expected]. A null [currentType] counts as a mismatch.
     */
    fun needsReassert(currentType: Int?, expected: CallOutput): Boolean =
        currentType == null || currentType !in typesFor(expected)

    /**
     * `AudioManager.setMode` value to assert.
     *
     * `MODE_NORMAL` only when the experiment is on, a USB-C headset is present,
     * speaker isn't wanted and the skin is [OemSkin.ONE_UI]; otherwise
     * `MODE_IN_COMMUNICATION`.
     *
     * @param usbHeadsetPresent a USB-C audio accessory is currently connected.
     * @param skin              the device's OEM [OemSkin].
     * @param experimentOn      the opt-in experiment gating this path is enabled.
     * @param speakerWanted     [CallOutput.SPEAKER] is wanted.
     */
    fun callMode(
        usbHeadsetPresent: Boolean,
        skin: OemSkin,
        experimentOn: Boolean,
        speakerWanted: Boolean,
    ): Int =
        if (
            experimentOn &&
            usbHeadsetPresent &&
            !speakerWanted &&
            skin == OemSkin.ONE_UI
        ) {
            // All four conditions must hold. Any one false gives MODE_IN_COMMUNICATION.
            AudioManager.MODE_NORMAL
        } else {
            AudioManager.MODE_IN_COMMUNICATION
        }
}
