package com.example.bluetoothtest

/** 배압 해제 대상 라벨 분류. */
enum class ShedClass { KEEP, VIDEO, KEY_FRAME }
