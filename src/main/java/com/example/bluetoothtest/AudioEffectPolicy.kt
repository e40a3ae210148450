/*
 * Holds one stance for each of the three capture effects, leaving all at their defaults unless
 * set, and reports them on one line through describe().
 */
package com.example.bluetoothtest

data class AudioEffectPolicy(
    val echoCanceler: AudioEffectStance = AudioEffectStance.LEAVE_DEFAULT,
    val noiseSuppressor: AudioEffectStance = AudioEffectStance.LEAVE_DEFAULT,
    val automaticGainControl: AudioEffectStance = AudioEffectStance.LEAVE_DEFAULT,
) : DevicePolicyEffect {
    override fun describe(): String =
        "audio effects: AEC=${echoCanceler.name}, NS=${noiseSuppressor.name}, AGC=${automaticGainControl.name}"
}
