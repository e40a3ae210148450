/*
 * Lists encoder backends; isNative is true for every entry except MEDIA_CODEC.
 */
package com.example.bluetoothtest

enum class VideoEncoderBackend {
    MEDIA_CODEC,
    NATIVE_LIBAOM,
    NATIVE_LIBVPX;

    val isNative: Boolean get() = this != MEDIA_CODEC
}
