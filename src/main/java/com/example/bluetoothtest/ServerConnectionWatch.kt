package com.example.bluetoothtest

/**
 * Watches connections to the phone's own GATT server. A connection from an advertising listener
 * that has not admitted its link is watched until it answers PHY or disconnects; [expired] returns
 * it once [timeoutMs] has passed. With [firstWriteTimeoutMs] set, a subscribed advertising listener
 * that sends no data within that time is returned by [firstWriteExpired].
 */
class ServerConnectionWatch(
    val timeoutMs: Long,
    private val clock: () -> Long,
    /** How long a subscribed peer may take to send its first data; null disables that deadline. */
    val firstWriteTimeoutMs: Long? = null,
) {
    /**
     * Only one connection is watched at a time; a later qualifying onConnected replaces it and
     * restarts the timer.
     */
    private var watched: String? = null
    private var armedAtMs = 0L

    /** The subscribed peer whose first data is still awaited. */
    private var subscribed: String? = null
    private var subscribedAtMs = 0L

    /**
     * A connection took the server. Returns true when it comes from an advertising listener whose
     * link is not admitted yet, so it is now watched.
     */
    @Synchronized fun onConnected(address: String, advertisingListener: Boolean, linkAdmitted: Boolean): Boolean {
        // A connection that does not qualify leaves any current watch untouched.
        if (!advertisingListener || linkAdmitted) return false
        watched = address
        armedAtMs = clock()
        return true
    }

    /** The peer answered PHY, so it is no longer watched. */
    @Synchronized fun onPhyAnswer(address: String) {
        // Addresses compare ignoring case. A null watch never matches a real address.
        if (watched.equals(address, ignoreCase = true)) watched = null
    }

    /** The connection ended; drops it from both watches. */
    @Synchronized fun onDisconnected(address: String) {
        // The nested synchronized call re-enters the lock this thread already holds.
        onPhyAnswer(address)
        if (subscribed.equals(address, ignoreCase = true)) subscribed = null
    }

    /**
     * A peer subscribed. Returns true when the first-write deadline was armed, which happens only
     * with [firstWriteTimeoutMs] set and for an advertising listener.
     */
    @Synchronized fun onSubscribed(address: String, advertisingListener: Boolean): Boolean {
        if (firstWriteTimeoutMs == null || !advertisingListener) return false
        subscribed = address
        subscribedAtMs = clock()
        return true
    }

    /** Data from the peer clears its first-write deadline. */
    @Synchronized fun onDataReceived(address: String) {
        if (subscribed.equals(address, ignoreCase = true)) subscribed = null
    }

    /**
     * Returns the subscribed peer once its first-write deadline has passed, unless [dataReceived].
     * Returns null while no deadline is running or it has not passed yet.
     */
    @Synchronized fun firstWriteExpired(dataReceived: Boolean): String? {
        val peer = subscribed ?: return null
        val budget = firstWriteTimeoutMs ?: return null
        // With budget 5000 and subscribedAtMs 1000, a check at 5999 returns null and one at 6000
        // fires.
        if (clock() - subscribedAtMs < budget) return null
        // Cleared even when dataReceived is true, so each subscription reports its deadline at
        // most once.
        subscribed = null
        return peer.takeIf { !dataReceived }
    }

    /** Returns the watched peer once [timeoutMs] has passed, unless [linkAdmitted]; null otherwise. */
    @Synchronized fun expired(linkAdmitted: Boolean): String? {
        val peer = watched ?: return null
        if (clock() - armedAtMs < timeoutMs) return null
        // Cleared before the linkAdmitted check, so an admitted link ends the watch without being
        // returned.
        watched = null
        if (!linkAdmitted) return peer
        return null
    }

    /** The connection currently being watched, if any. */
    @Synchronized fun watching(): String? = watched
}
