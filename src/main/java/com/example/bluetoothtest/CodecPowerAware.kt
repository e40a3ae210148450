package com.example.bluetoothtest

import android.content.Context
import android.os.PowerManager

/**
 * Battery/thermal-aware codec preference.
 *
 * A non-NORMAL power state only REORDERS the candidates so MediaCodec
 * hardware leads, while the whole candidate set never shrinks. Only debug
 * builds can turn this off.
 */
object CodecPowerAware {
    const val EXTRA = "test_codec_power_aware"

    @Volatile
    var provider: (() -> CodecPowerState)? = null

    @Volatile
    var enabled: Boolean = true
        set(value) {
            // A false value sticks only in debug builds; release builds always stay enabled.
            field = value || !BuildConfig.DEBUG
        }

    fun state(powerSave: Boolean, thermalStatus: Int): CodecPowerState = when {
        powerSave -> CodecPowerState.SAVER
        // Power-save is checked first, so saver wins over any thermal status. LIGHT and above
        // count as WARM.
        thermalStatus >= PowerManager.THERMAL_STATUS_LIGHT -> CodecPowerState.WARM
        else -> CodecPowerState.NORMAL
    }

    fun read(context: Context): CodecPowerState {
        // An injected provider wins. If it throws or returns null, the system PowerManager is read
        // instead.
        provider?.let { injected -> runCatching { injected() }.getOrNull()?.let { return it } }
        // A missing service, or a failed read of either value, falls back to NORMAL inputs.
        val power = context.getSystemService(PowerManager::class.java) ?: return CodecPowerState.NORMAL
        val saver = runCatching { power.isPowerSaveMode }.getOrDefault(false)
        val thermal = runCatching { power.currentThermalStatus }.getOrDefault(PowerManager.THERMAL_STATUS_NONE)
        return state(saver, thermal)
    }

    private fun isHardware(track: VideoCodec): Boolean =
        track.backend == VideoEncoderBackend.MEDIA_CODEC && track.hardwareAccelerated

    /**
     * Reorder the candidates hardware-first. Returns null when no reordering
     * is warranted (power NORMAL / feature off, top candidate is already
     * hardware, or no hardware candidate survives) so the caller keeps the
     * policy's order. The whole set is preserved — ties keep the policy's
     * relative order.
     */
    fun reorder(
        list: List<VideoCodec>,
        power: CodecPowerState,
        enabled: Boolean,
        excluded: (VideoCodec) -> Boolean,
    ): List<VideoCodec>? {
        if (!enabled || power == CodecPowerState.NORMAL) return null
        val first = list.firstOrNull() ?: return null
        // A hardware codec already at the top needs no reordering.
        if (isHardware(first)) return null
        val hardware = list.filter { isHardware(it) && !excluded(it) }
        if (hardware.isEmpty()) return null
        // Excluded hardware codecs stay in the tail, so the size never changes. For [sw1, hw1,
        // sw2, hw2] with none excluded, this gives [hw1, hw2, sw1, sw2].
        return hardware + list.filter { it !in hardware }
    }

    /** The reason token for a codec the power state moved to the head. */
    fun reason(sent: VideoCodec): String =
        // Protocol id 4 is the AVC codec.
        if (sent.protocolId == 4) "power_prefers_hw_avc" else "power_prefers_hw"
}
