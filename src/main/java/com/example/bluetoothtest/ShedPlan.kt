package com.example.bluetoothtest

/**
 * 배압 해제 계획.
 *
 * @param drop 드랍할 항목
 * @param awaitKeyFrame 다음 키 프레임까지 대기해야 하는지 여부
 */
data class ShedPlan(val drop: List<Int>, val awaitKeyFrame: Boolean)
