package com.example.bluetoothtest

/** 動画の解像度と表示ラベル。 */
data class VideoResolution(val width: Int, val height: Int, val label: String)
