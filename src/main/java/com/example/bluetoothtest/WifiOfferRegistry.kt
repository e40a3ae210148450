package com.example.bluetoothtest

import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Role-ordered publication point for discovery payloads; only announcements
 * with rotation on are published. Listeners are told after each change, and
 * a throwing listener is contained.
 */
class WifiOfferRegistry {

    fun interface Listener {
        fun onOffersChanged()
    }

    /** One published frame. */
    class Snapshot(val role: WifiOfferRole, val key: String, val info: ByteArray)

    private val offers = EnumMap<WifiOfferRole, WifiOffer>(WifiOfferRole::class.java)
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    var version: Long = 0
        private set

    fun addListener(l: Listener) {
        listeners.add(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    /** Returns false when rotation is off (the registry clears the role). */
    fun publish(
        role: WifiOfferRole,
        announcement: DiscoveryAnnouncement,
        acceptor: ((WifiNativeConnection) -> Unit)? = null
    ): Boolean {
        // Turning rotation off withdraws the role rather than leaving a stale frame, and listeners
        // hear of it only if something was removed.
        if (!announcement.rotating) {
            clear(role)
            return false
        }
        // The map and version change together under the lock; listeners run only after it is
        // released.
        synchronized(this) {
            offers[role] = WifiOffer(announcement, acceptor)
            // The version rises on every publish, even when the same announcement is published
            // again.
            version++
        }
        // A throwing listener must not fail the registry.
        listeners.forEach { listener -> runCatching { listener.onOffersChanged() } }
        return true
    }

    fun clear(role: WifiOfferRole) {
        val changed = synchronized(this) {
            val removed = offers.remove(role) != null
            if (removed) version++
            removed
        }
        if (changed) listeners.forEach { listener -> runCatching { listener.onOffersChanged() } }
    }

    /**
     * Removes only when the predicate accepts the offer now held for the role, so a caller cannot
     * drop an offer that replaced its own. The predicate runs under the lock.
     */
    fun clearIf(role: WifiOfferRole, owned: (WifiOffer) -> Boolean) {
        val changed = synchronized(this) {
            val offer = offers[role]
            val matched = offer != null && owned(offer)
            if (matched) {
                offers.remove(role)
                version++
            }
            matched
        }
        if (changed) listeners.forEach { listener -> runCatching { listener.onOffersChanged() } }
    }

    /**
     * The highest priority wins; null when nothing is published.
     */
    @Synchronized
    fun current(): Pair<WifiOfferRole, WifiOffer>? =
        offers.maxByOrNull { it.key.priority }?.let { it.key to it.value }

    /** The published frame's bytes; null while unpublished. */
    fun info(): ByteArray? = snapshot()?.info

    /** The published frame and its identity; null while unpublished. */
    fun snapshot(): Snapshot? {
        // current() is read once, so the role and the encoded offer always belong together.
        val (role, offer) = current() ?: return null
        return Snapshot(role, "${role.logName}:${WifiSighting.keyOf(offer.announcement)}",
            Mwd1(DiscoveryAnnouncementCodec.encode(offer.announcement)).encode())
    }

    /**
     * Null both when nothing is published and when the published offer has no acceptor.
     */
    @Synchronized
    fun currentAcceptor(): ((WifiNativeConnection) -> Unit)? = current()?.second?.acceptor

    @Synchronized
    fun roleName(): String = current()?.first?.logName ?: "none"
}
