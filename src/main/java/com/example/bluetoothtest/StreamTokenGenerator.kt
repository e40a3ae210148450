/*
 * Produces random tokens in 1..Int.MAX_VALUE: masking clears the sign bit, and a zero is drawn
 * again.
 */
package com.example.bluetoothtest

import java.security.SecureRandom

object StreamTokenGenerator {
    private val random = SecureRandom()

    fun next(): Int {
        var token = random.nextInt() and Int.MAX_VALUE
        while (token == 0) token = random.nextInt() and Int.MAX_VALUE
        return token
    }
}
