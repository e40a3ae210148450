package com.example.bluetoothtest

/**
 * Policy effect: a refused call audio-focus request holds the call only with cellular-call
 * evidence; any other refusal is classified as not foreground and retried.
 */
data object AudioFocusRefusalClassification : DevicePolicyEffect {
    override fun describe(): String =
        "a refused audio focus holds the call only on call evidence; other refusals are retried"
}
