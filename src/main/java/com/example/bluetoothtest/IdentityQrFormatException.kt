package com.example.bluetoothtest

/** 扫码内容不是合法身份码：格式/版本/字段损坏。 */
class IdentityQrFormatException(message: String) : IllegalArgumentException(message)
