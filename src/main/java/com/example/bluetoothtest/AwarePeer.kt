package com.example.bluetoothtest

/**
 * Opaque handle for a discovered peer. Equality is by [ordinal]; the native
 * [handle] is held so calls can address the peer, but peer identity is never
 * derived from it.
 */
class AwarePeer(val ordinal: Int, internal val handle: Any?) {
    /**
     * Peers with the same ordinal are equal even with different handles, including as set members
     * and map keys.
     */
    override fun equals(other: Any?) = other is AwarePeer && other.ordinal == ordinal
    override fun hashCode() = ordinal
    override fun toString() = "AwarePeer($ordinal)"
}
