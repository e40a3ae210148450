/*
 * Declares three video presentation event kinds as a plain enum without fields.
 */
package com.example.bluetoothtest

enum class VideoPresentationEventKind { RELEASE, CODEC, TEXTURE }
