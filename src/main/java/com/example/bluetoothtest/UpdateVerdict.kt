/*
 * Models an update's outcome: either accepted, or refused with a reason and a free-text detail.
 */
package com.example.bluetoothtest

sealed class UpdateVerdict {
    object Accepted : UpdateVerdict()

    data class Refused(val reason: UpdateRefusal, val detail: String) : UpdateVerdict()
}
