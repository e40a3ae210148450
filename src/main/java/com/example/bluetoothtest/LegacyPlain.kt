/*
 * A source of legacy plaintext records, whose read may throw SealedTextUnavailable.
 */
package com.example.bluetoothtest

interface LegacyPlain {
    fun clean(): Boolean

    val cache: Boolean

    @Throws(SealedTextUnavailable::class)
    fun read(): Map<String, SealedRecords.Record>
}
