@file:JvmName("AudioPolicyEntriesKt")

package com.example.bluetoothtest

/** Domain tag for every audio entry. */
val AUDIO_POLICY_AREA = PolicyArea.AUDIO

/** Ids of the accepted audio entries. */
const val CAPTURE_WATCHDOG_ENTRY_ID = "audio-capture-silence-watchdog"
/**
 * The accepted logging entry spells this id as a literal, so the two strings must stay equal.
 */
const val EFFECT_LOGGING_ENTRY_ID = "audio-effect-default-state-logging"
const val OPUS_ENCODER_FALLBACK_ID = "opus-encoder-native-fallback"
const val ECHO_HINT_ENTRY_ID = "audio-echo-risk-hint"
