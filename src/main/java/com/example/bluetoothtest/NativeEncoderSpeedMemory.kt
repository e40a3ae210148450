package com.example.bluetoothtest

/** 解像度・fps ごとの速度記録の保存キー。 */
internal fun nativeEncoderSpeedKey(width: Int, height: Int, fps: Int): String =
    "${width}x$height@$fps"
