package com.example.bluetoothtest

import java.security.SecureRandom
import java.util.Random

/**
 * The IANA dynamic/private port range.
 */
object AwarePorts {
    const val MIN = 49152
    /**
     * Both bounds are inclusive: nextInt(16384) gives 0..16383, so ports 49152..65535.
     */
    const val MAX = 65535

    /**
     * A uniformly random port in `[MIN, MAX]`. The default source is
     * [SecureRandom].
     */
    fun randomPort(random: Random = SecureRandom()): Int = MIN + random.nextInt(MAX - MIN + 1)
}
