package com.example.bluetoothtest

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-process registry of Classic connect attempts in flight, so that no bond is
 * created for an address that is currently being connected.
 *
 * Counted, not boolean: two concurrent attempts can target the same address, and
 * with a boolean the first finisher would clear the second's protection.
 */
internal object ClassicConnectProgress {
    private val active = ConcurrentHashMap<String, Int>()

    /**
     * Upper-casing with ROOT makes "aa:bb" and "AA:BB" one key on every locale.
     */
    private fun key(address: String): String = address.uppercase(Locale.ROOT)

    /** Marks every target of an attempt in flight; pair with [end] on all paths. */
    fun begin(addresses: Collection<String>) {
        for (address in addresses) {
            // A duplicate address in one collection counts twice, and end then decrements it
            // twice.
            active.merge(key(address), 1, Int::plus)
        }
    }

    fun end(addresses: Collection<String>) {
        for (address in addresses) {
            // Dropping the entry at count 1 keeps inProgress a key check. An end without a
            // matching begin does nothing.
            active.computeIfPresent(key(address)) { _, count -> if (count <= 1) null else count - 1 }
        }
    }

    /** Runs [body] with every address marked in progress for its full duration. */
    inline fun <T> track(addresses: Collection<String>, body: () -> T): T {
        begin(addresses)
        return try {
            body()
        } finally {
            end(addresses)
        }
    }

    /** Whether a connect attempt on [address] is currently in flight. */
    fun inProgress(address: String): Boolean =
        active.containsKey(key(address))

    /**
     * No bond is created while any attempt on the address is still open.
     */
    fun mayCreateBond(address: String): Boolean = !inProgress(address)
}
