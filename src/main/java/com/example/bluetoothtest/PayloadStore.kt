package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Side table: transaction tag → record type + payload. A tag that is never
 * taken keeps its entry until [clear].
 */
class PayloadStore {
    private val nextTag = AtomicInteger(0)
    private val map = ConcurrentHashMap<Int, Pair<SecureRecordType, ByteArray>>()

    fun put(type: SecureRecordType, payload: ByteArray): Int {
        // Tags start at 1 and stay unique until the counter wraps past Int.MAX_VALUE.
        val tag = nextTag.incrementAndGet()
        map[tag] = type to payload
        return tag
    }

    /**
     * Removes on read: a second take of the same tag returns null.
     */
    fun take(tag: Int): Pair<SecureRecordType, ByteArray>? = map.remove(tag)

    fun clear() = map.clear()
}
