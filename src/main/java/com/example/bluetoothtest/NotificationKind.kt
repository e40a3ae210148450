/*
 * Enumerates six notification kinds, from sessions and calls to audio.
 */
package com.example.bluetoothtest

enum class NotificationKind { SESSION, INCOMING_CALL, MESSAGE, AUDIO_LISTEN, AUDIO_BROADCAST, MISSED_CALL }
