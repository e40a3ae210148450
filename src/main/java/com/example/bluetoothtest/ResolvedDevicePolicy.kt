/*
 * Resolves which device policy entries apply to the current Bluetooth device and answers typed
 * queries about their effects. Most queries walk active in order, keep only entries whose
 * component is null, flatten their effects, narrow them by effect class and often by transport,
 * then reduce the result with any, min, max or first. componentEffects does the same for entries
 * whose component matches a given name instead. The disabled, switchedOff and matchingProposals
 * lists are only held here, and armOff only shrinks reportedActive.
 */
package com.example.bluetoothtest

/**
 * reportedActive drops every element of active that equals one in armOff, using equals and keeping
 * the order of active.
 */
class ResolvedDevicePolicy(
    val traits: DeviceTraits,
    val disabled: Set<String>,
    val active: List<DevicePolicyEntry>,
    val switchedOff: List<DevicePolicyEntry>,
    val matchingProposals: List<DevicePolicyEntry>,
    /** Entry из [active], исключаемые из [reportedActive]. */
    val armOff: List<DevicePolicyEntry> = emptyList()
) {
    /** Всё [active] кроме [armOff]. */
    val reportedActive: List<DevicePolicyEntry>
        get() = active - armOff.toSet()

    /**
     * Ids come out in the order of active, and duplicates are kept.
     */
    val activeIds: List<String> get() = active.map { it.id }

    /**
     * Checks every active entry, including component-scoped ones, unlike the effect queries below.
     */
    fun isActive(id: String): Boolean = active.any { it.id == id }

    /**
     * T is reified so that filterIsInstance can test the class at runtime. Results keep the order
     * of active and then of each entry's effects, and the list is empty when nothing matches.
     */
    inline fun <reified T : DevicePolicyEffect> effects(): List<T> =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<T>()
            .toList()

    /**
     * The sequence is lazy, so it stops at the first matching effect.
     */
    inline fun <reified T : DevicePolicyEffect> has(): Boolean =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<T>()
            .any()

    /**
     * An effect counts only when its transports contain the given transport, so a cap that lists
     * only other transports is skipped.
     */
    fun callVideoCaps(transport: BluetoothTransportOption): List<CallVideoCap> =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallVideoCap>()
            .filter { transport in it.transports }
            .toList()

    /** MIN по активным CallAdvertisedMaxBitrate для транспорта. */
    fun callAdvertisedMaxBitrateKbps(transport: BluetoothTransportOption): Int? =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallAdvertisedMaxBitrate>()
            .filter { transport in it.transports }
            .minOfOrNull { it.kbps }

    /** Битрейт аудио: MIN по активным CallAudioBitrate для транспорта. */
    fun callAudioBitRate(transport: BluetoothTransportOption): Int? =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallAudioBitrate>()
            .filter { transport in it.transports }
            .minOfOrNull { it.bitsPerSecond }

    /**
     * Returns false when there is no such effect, so having no entry means the setting is off.
     */
    fun callAudioPairing(transport: BluetoothTransportOption): Boolean =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallAudioPairing>()
            .any { transport in it.transports }

    /** MAX по активным CallMediaFlushInterval для транспорта. */
    fun callMediaFlushIntervalMs(transport: BluetoothTransportOption): Long? =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallMediaFlushInterval>()
            .filter { transport in it.transports }
            .maxOfOrNull { it.ms }

    /** MAX по активным CallExtraVideoQueue для транспорта; 0 — таких эффектов нет. */
    fun callExtraVideoQueueFrames(transport: BluetoothTransportOption): Int =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallExtraVideoQueue>()
            .filter { transport in it.transports }
            .maxOfOrNull { it.frames } ?: 0

    /**
     * Uses the same any-rule: one device-wide match for this transport is enough.
     */
    fun callConstrainedPlayback(transport: BluetoothTransportOption): Boolean =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallConstrainedPlayback>()
            .any { transport in it.transports }

    /**
     * Returns false when no device-wide effect lists this transport.
     */
    fun callVp9Compatibility(transport: BluetoothTransportOption): Boolean =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallVp9Compatibility>()
            .any { transport in it.transports }

    /**
     * When several entries name a decoder for the same codecId, the first in active order wins.
     * Returns null when none matches.
     */
    fun callPreferredDecoder(codecId: Int): String? =
        active.asSequence()
            .filter { it.component == null }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<CallPreferredDecoder>()
            .firstOrNull { it.codecId == codecId }
            ?.decoderName

    /**
     * Takes only entries whose component matcher returns true for componentName, and excludes
     * device-wide entries with a null component.
     */
    inline fun <reified T : DevicePolicyEffect> componentEffects(componentName: String): List<T> =
        active.asSequence()
            .filter { it.component?.matches(componentName) == true }
            .flatMap { it.effects.asSequence() }
            .filterIsInstance<T>()
            .toList()
}
