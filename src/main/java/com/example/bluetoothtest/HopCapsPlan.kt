package com.example.bluetoothtest

/**
 * Согласование возможностей (BWF1) для одного Wi-Fi-хопа: решает, когда
 * отправить свой BWF1, хранит первый BWF1 собеседника и один раз
 * пытается выбрать роли.
 */
internal class HopCapsPlan(
    private val role: HopRole,
    private val mode: HopWifiGate.Mode,
    private val peerProvenCapable: Boolean,
    private val bmh2TagGate: Boolean = false,
    private val neighbourIsRelay: Boolean = false,
) {
    enum class HopRole {
        STREAM_PARENT, STREAM_CHILD, RELAY_UPSTREAM, RELAY_DOWNSTREAM
    }

    /**
     * Локальная сторона — инициатор хопа: дочерний поток или реле,
     * смотрящее вниз.
     */
    val localIsInitiator: Boolean =
        role == HopRole.STREAM_CHILD || role == HopRole.RELAY_DOWNSTREAM

    @get:Synchronized
    var sentOwn = false
        private set

    /** True when our BWF1 is owed now and has not been sent yet. */
    @Synchronized
    fun shouldSendOwn(
        firstHeaderSeen: Boolean,
        contentForwarded: Boolean,
        peerCapsSeen: Boolean,
    ): Boolean {
        // OFF never sends, and a BWF1 already sent is never sent again; sentOwn makes the send
        // one-shot.
        if (mode == HopWifiGate.Mode.OFF || sentOwn) return false
        // Once the peer's BWF1 has arrived, we always answer, even if the peer is unproven or our
        // role is not yet due.
        if (peerCapsSeen) {
            sentOwn = true
            return true
        }
        if (!peerProvenCapable) return false
        val due = when (role) {
            // A stream parent never sends first; it only answers through the peerCapsSeen branch
            // above.
            HopRole.STREAM_PARENT -> false
            HopRole.STREAM_CHILD -> firstHeaderSeen
            // Upstream relay sends only without the BMH2 tag gate, once content was forwarded.
            HopRole.RELAY_UPSTREAM -> !bmh2TagGate && contentForwarded
            // Downstream relay sends only with the BMH2 tag gate, towards a relay
            // neighbour, once content was forwarded.
            HopRole.RELAY_DOWNSTREAM ->
                bmh2TagGate && neighbourIsRelay && contentForwarded
        }
        if (due) sentOwn = true
        return due
    }

    /** Store the peer caps. False on a repeat because the first is kept. */
    @Synchronized
    fun onPeerCaps(caps: Bwf.Caps): Boolean {
        // Only the first BWF1 is kept, so a repeat cannot change the caps that attemptChoice uses.
        if (peer != null) return false
        peer = caps
        return true
    }

    @get:Synchronized
    var peer: Bwf.Caps? = null
        private set
    private var chose = false

    /**
     * Одна попытка выбрать роли хопа: только в режиме ACTIVE, после
     * отправки нашего BWF1 и приёма BWF1 собеседника. Удачный выбор
     * делается один раз.
     */
    @Synchronized
    fun attemptChoice(own: Bwf.Caps): RoleTuple? {
        if (mode != HopWifiGate.Mode.ACTIVE || !sentOwn || chose) return null
        val other = peer ?: return null
        // A null result leaves chose false, so a later call retries with the same peer caps.
        val tuple = WifiRoles.choose(own, other, localIsInitiator) ?: return null
        chose = true
        return tuple
    }
}
