package com.example.bluetoothtest

/**
 * What to do with a capture DSP effect: leave it at its default state, switch it on, or switch it off.
 */
enum class AudioEffectStance { LEAVE_DEFAULT, ENABLE, DISABLE }
