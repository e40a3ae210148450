/*
 * Remembers the first epoch seen for each key and allows a later epoch only if it is no newer than
 * that first one.
 */
package com.example.bluetoothtest

class PublishedKeyEpochs(private val maxKeys: Int = 256) {
    private val firstEpoch = LinkedHashMap<String, Long>()

    fun allow(key: String, epoch: Long): Boolean {
        val first = firstEpoch[key]
        if (first == null) {
            firstEpoch[key] = epoch
            // The oldest inserted key is dropped first; with maxKeys 2, adding a third key evicts
            // the first.
            while (firstEpoch.size > maxKeys) {
                firstEpoch.remove(firstEpoch.keys.first())
            }
            return true
        }
        return epoch <= first
    }
}
