/*
 * keepOwn returns true only when the role passed in equals 0.
 */
package com.example.bluetoothtest

object RenewalCollision {
    fun keepOwn(ownRole: Int): Boolean = ownRole == 0

}
