/*
 * Keeps rollback entries as string pairs in a concurrent in-memory map.
 */
package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap

class MemoryRollbackStore : RollbackStore {
    private val map = ConcurrentHashMap<String, String>()
    override fun read(key: String): String? = map[key]
    override fun write(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
    /**
     * Returns a copy, so later writes don't change it.
     */
    override fun keys(): Set<String> = map.keys.toSet()
}
