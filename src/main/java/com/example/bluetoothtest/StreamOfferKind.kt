/*
 * Classifies a stream offer as video, audio only, or malformed.
 */
package com.example.bluetoothtest

enum class StreamOfferKind { VIDEO, AUDIO_ONLY, MALFORMED }
