/*
 * Holds a generated two-word name; text omits the number, and numbered pads it to two digits, so 7
 * gives "Calm Fox 07".
 */
package com.example.bluetoothtest

import java.util.Locale

internal class GeneratedName(
    val adjective: String,
    val noun: String,
    val chip: Int,
    val number: Int,
    val idTail: String,
) {
    val text: String get() = "$adjective $noun"
    val numbered: String get() = "$text ${String.format(Locale.ROOT, "%02d", number)}"
    override fun toString(): String = text
}
