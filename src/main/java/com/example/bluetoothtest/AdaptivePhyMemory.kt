/*
 * Remembers, per transport and peer, when a 2M PHY link went bad, and uses those timestamped marks
 * to downgrade later connections to ONE_M_ADAPTIVE. Marks are string keys mapped to wall-clock
 * milliseconds in one sealed records slot; older preferences and an older sealed file are merged
 * in once through legacyMarks. attach must run first: until it sets the context, prefs is null, so
 * mark lookups find nothing and mark writes are dropped. Failures reported only by address reach
 * the marks through the bindings made by bind, and the relay guard keeps marks from being written
 * while this device relays upstream.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AdaptivePhyMemory {
    private const val OLD_SEALED_FILE = "adaptive-phy-memory.bin"
    private const val PREFS = "adaptive_phy_memory"
    const val MARKS_FILE = "adaptive-phy-marks.bin"
    private const val MARKS_MAX = 1024
    private const val FORMAT = 2
    /**
     * Seven days, 604,800,000 ms. purge always expires marks with this value, while reads default
     * to ttlMs(), which may be shorter.
     */
    const val TTL_MS = 7L * 24L * 60L * 60L * 1000L
    // Loss within this long after authentication on a 2M link counts as an early loss.
    const val EARLY_LOSS_MS = 15_000L
    // Shorter mark lifetime used when ceiling probe recovery is enabled.
    const val RECOVERY_TTL_MS = 24L * 60L * 60L * 1000L
    const val SETUP_STALL_MS = 3_000L
    const val REDISCOVER_MS = 8_000L
    const val GATT_FANOUT_PURGED = "purged.gatt_fanout.v1"
    const val RELAYED_CALL_PURGED = "purged.relayed_call_via.v1"

    // Marks live in one sealed records file; older plain preferences and the old sealed
    // file are migrated in once through the legacy reader.
    private val marksSlot = SealedRecordsSlot(
        MARKS_FILE, MARKS_MAX,
        legacy = { app -> legacyMarks(app) },
    )

    /**
     * Both legacy sources are merged into records that the slot takes over, and clean removes both
     * sources afterwards.
     */
    internal fun legacyMarks(app: Context): LegacyPlain =
        object : LegacyPlain {
            private val oldFile = File(app.noBackupFilesDir, OLD_SEALED_FILE)
            override val cache: Boolean = true

            @Throws(SealedTextUnavailable::class)
            override fun read(): Map<String, SealedRecords.Record> {
                val now = System.currentTimeMillis()
                // An unreadable preferences file counts as empty, so migration still goes on with
                // the sealed file alone.
                val plain = runCatching {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
                }.getOrDefault(emptyMap())
                val sealed = SealedTextFile(oldFile, { SealedRecords.cipher() }).read()
                // Map plus lets the right side win, so on a duplicate key the old sealed file's
                // value replaces the preferences value.
                val merged = AdaptivePhyMarks.fromPreferences(plain) +
                    (sealed?.let { AdaptivePhyMarks.decodeOld(it) } ?: emptyMap())
                // Each migrated value is stored as text and stamped with the same read time.
                return merged.mapValues { SealedRecords.Record(it.value.toString(), now) }
            }

            override fun clean(): Boolean {
                SealedTextFile(oldFile, { SealedRecords.cipher() }).delete()
                // Reports success only when the preferences file deletion succeeds and the old
                // sealed file is confirmed gone, whatever the delete call did.
                return PlainPreferences.deleteFile(app, PREFS) && !oldFile.exists()
            }
        }

    /**
     * Holding the application context rather than the caller's keeps no Activity alive through
     * this singleton.
     */
    @Volatile
    private var marksContext: Context? = null

    /**
     * Builds a fresh wrapper over the slot's current contents on every access; it stays null until
     * attach.
     */
    private val prefs: AdaptivePhyMarks?
        get() = marksContext?.let { AdaptivePhyMarks(marksSlot.get(it)) }

    /**
     * When set, it replaces the marks-backed store for own-controller marks, and clearAll clears
     * it too.
     */
    @Volatile
    internal var ownTwoMOverride: OwnControllerTwoM.Store? = null

    fun attach(context: Context) {
        // The rollback and probe stores are optional; a failure to attach either is ignored.
        runCatching { LinkChangeRollbacks.attach(context) }
        runCatching { DualRoleProbes.attach(context) }
        marksContext = context.applicationContext
        // Purging waits until the marks have finished loading.
        val marks = prefs ?: return
        // Running purge before loading finishes would miss marks that had not been read yet.
        marks.whenLoaded { purge(marks) }
    }

    // Drops expired marks, format-1 keys and, once each, the polluted GATT and relayed-call keys.
    private fun purge(store: AdaptivePhyMarks, nowMs: Long = System.currentTimeMillis()) {
        // Uses the fixed seven-day TTL, so with recovery on, a mark aged 30 hours stays stored but
        // reads as stale against the 24-hour ttlMs().
        val stale = store.all().filter { (key, at) ->
            isMark(key) && !fresh(at, nowMs, TTL_MS)
        }.keys
        if (stale.isNotEmpty()) store.remove(stale)
        // The dot after "bad2m" matches only format-1 keys; "bad2m2." and "bad2m2via." keys do not
        // match.
        val stale2m = store.keys().filter { it.startsWith("bad2m.") }
        if (stale2m.isNotEmpty()) {
            store.remove(stale2m)
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | cleared_format1=${stale2m.size}")
        }
        // The removal is given the same flag name that store.flag checks, so this sweep repeats
        // only while that flag is unset.
        if (!store.flag(GATT_FANOUT_PURGED)) {
            val polluted = gattFanOutPollutedKeys(store.keys())
            store.remove(polluted, GATT_FANOUT_PURGED)
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | cleared_gatt_fanout=${polluted.size}")
        }
        // With the guard off, this sweep is skipped and its flag is left untouched, so it can
        // still run after the guard is turned on.
        if (DebugTunables.relayPhyGuard && !store.flag(RELAYED_CALL_PURGED)) {
            val polluted = relayedCallViaKeys(store.keys())
            store.remove(polluted, RELAYED_CALL_PURGED)
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | cleared_relayed_call_via=${polluted.size}")
        }
    }

    internal fun relayedCallViaKeys(keys: Collection<String>): List<String> =
        keys.filter { it.startsWith("bad2m2via.") }

    // Direct and via marks recorded for BLE_GATT.
    internal fun gattFanOutPollutedKeys(keys: Collection<String>): List<String> {
        // An empty node leaves "bad2m2.BLE_GATT." as a prefix that matches every node under that
        // transport; split2 keys are never matched.
        val direct = key(BluetoothTransportOption.BLE_GATT, "")
        val via = viaKey(BluetoothTransportOption.BLE_GATT, "")
        return keys.filter { it.startsWith(direct) || it.startsWith(via) }
    }

    internal fun key(transport: BluetoothTransportOption, node: String): String {
        return "bad2m2.${transport.name}.$node"
    }

    /**
     * The "bad2m" prefix covers format-1, direct and via keys at once.
     */
    internal fun isMark(key: String): Boolean =
        key.startsWith("bad2m") || key.startsWith("split2.") || key.startsWith("own2m2.")

    /**
     * Elapsed time must fall in [0, ttl): with a 7-day TTL, a mark 604,799,999 ms old is fresh and
     * one 604,800,000 ms old is not. A missing mark read as 0, or a timestamp in the future, is
     * never fresh.
     */
    internal fun fresh(recordedAtMs: Long, nowMs: Long, ttl: Long = ttlMs()): Boolean =
        recordedAtMs > 0 && nowMs - recordedAtMs in 0 until ttl

    private val enabled: Boolean
        get() = DebugTunables.adaptivePhy && DebugTunables.adaptivePhyMemory

    /**
     * Example: authenticated at 10,000 and lost at 25,000 on 2M with one send link gives a gap of
     * 15,000, which is inside the inclusive window, so the loss is early. Two or more send links
     * never count.
     */
    internal fun isEarlyLoss(
        authenticatedAtMs: Long,
        lostAtMs: Long,
        wasTwoM: Boolean,
        sendLinks: Int,
    ): Boolean = wasTwoM && sendLinks < 2 &&
        authenticatedAtMs > 0 && lostAtMs - authenticatedAtMs in 0..EARLY_LOSS_MS

    // One line listing every mark with its age in hours; expired ones are tagged.
    fun summary(nowMs: Long = System.currentTimeMillis()): String {
        val marks = prefs ?: return "unavailable"
        if (!marks.isLoaded) return "loading"
        val now = marks.all().filterKeys { isMark(it) }
        if (now.isEmpty()) return "none"
        // A mark recorded 5,400,000 ms before nowMs prints as "key=1.5h". Locale.ROOT keeps a dot
        // as the decimal separator, and staleness is judged by ttlMs(), not the purge TTL.
        return now.entries.sortedBy { it.key }.joinToString(" | ") { (key, at) ->
            "%s=%.1fh%s".format(Locale.ROOT, key, (nowMs - at) / 3_600_000.0, if (fresh(at, nowMs)) "" else "(stale)")
        }
    }

    // Clears every mark and the own-controller override; returns the count, or "pending"
    // when the marks had not loaded yet.
    fun clearAll(): String {
        ownTwoMOverride?.let { OwnControllerTwoM.clear(it) }
        val marks = prefs ?: return "0"
        val ready = marks.isLoaded
        // The count is taken before retain; before loading finishes it may miss marks still to
        // come, which is why that case reports "pending".
        val cleared = marks.keys().count { isMark(it) }
        marks.retain { !isMark(it) }
        return if (ready) cleared.toString() else "pending"
    }

    /**
     * Recovery mode shortens both reading and recording lifetimes to 24 hours, 86,400,000 ms.
     */
    internal fun ttlMs(recovery: Boolean = DebugTunables.ceilingProbeRecovery): Long =
        if (recovery) RECOVERY_TTL_MS else TTL_MS

    fun isBad(transport: BluetoothTransportOption, node: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Classic RFCOMM links and empty nodes are never marked, so they always read as not bad.
        if (!enabled || transport == BluetoothTransportOption.CLASSIC_RFCOMM || node.isEmpty()) return false
        return fresh(prefs?.get(key(transport, node)) ?: 0L, nowMs)
    }

    fun recordBad(transport: BluetoothTransportOption, node: String, reason: String) {
        if (!enabled || transport == BluetoothTransportOption.CLASSIC_RFCOMM || node.isEmpty()) return
        // While relaying upstream with the guard on, failures are not blamed on the node.
        if (RelayUpstream.active && DebugTunables.relayPhyGuard) {
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | bad2m=not_recorded | reason=${reason} | relay_upstream=true")
            return
        }
        // Stamps wall-clock time now; a second failure just moves the mark's timestamp forward.
        prefs?.put(key(transport, node), System.currentTimeMillis())
        Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | transport=${transport.name} | bad2m=recorded | reason=${reason}")
    }

    // Address -> (transport, node) for links whose failures are reported by address only.
    private val addressHops = ConcurrentHashMap<String, Pair<BluetoothTransportOption, String>>()
    /**
     * A later bind for the same address overwrites the earlier one, and the relaying flag is set
     * or cleared to match the latest call.
     */
    fun bind(address: String?, transport: BluetoothTransportOption, node: String, hopRelays: Boolean = false) {
        if (address == null || node.isEmpty()) return
        addressHops[address] = transport to node
        if (hopRelays) relayingHops.add(address) else relayingHops.remove(address)
    }

    // The bound node for an address, or the address itself when unbound.
    fun peerKey(address: String?): String? {
        if (address == null) return null
        return addressHops[address]?.second ?: address
    }

    // Unbound addresses are ignored.
    fun recordBadForAddress(address: String?, reason: String) {
        if (address == null) return
        // Destructuring the stored pair gives the transport and node the address was last bound
        // to.
        val (transport, node) = addressHops[address] ?: return
        if (skipsRelayingHop(address in relayingHops, DebugTunables.relayPhyGuard)) {
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | bad2m=not_recorded | reason=${reason} | hop_relays=true")
            return
        }
        recordBad(transport, node, reason)
    }

    // Addresses bound as hops that relay for others.
    private val relayingHops: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * A hop relays if the offer is via, there are relay hops, or bit 0x40 is set in the mask while
     * the hop is not the call peer. Infix and binds tighter than !=, so mask 0x41 yields true
     * unless hopIsCallPeer.
     */
    internal fun callHopRelays(
        offerVia: Boolean,
        relayHops: Int,
        hopTransportMask: Int,
        hopIsCallPeer: Boolean = false,
    ): Boolean =
        offerVia || relayHops > 0 || (!hopIsCallPeer && hopTransportMask and 0x40 != 0)

    internal fun callHopIsCallPeer(enabled: Boolean, linkPeerIsEndpointPeer: Boolean, callerDialedDirect: Boolean): Boolean =
        enabled && (linkPeerIsEndpointPeer || callerDialedDirect)

    /**
     * Skips recording only when the hop relays and the guard is on.
     */
    internal fun skipsRelayingHop(hopRelays: Boolean, guard: Boolean): Boolean = hopRelays && guard

    // PHY to use when connecting: degrades to 1M when the node (or, for relayed offers,
    // the advertised prefix) is marked bad or a PHY change was rolled back for it.
    fun phyFor(
        transport: BluetoothTransportOption,
        nodePrefix: ByteArray,
        default: BlePhyPreference,
        link: String,
        relayedOffer: Boolean = false,
        memoryNode: String? = prefixLabel(nodePrefix),
    ): BlePhyPreference {
        // For relayed offers the advertised prefix is always the key and memoryNode is ignored.
        val node = prefixLabel(nodePrefix)
        val dialled: String
        if (!relayedOffer) {
            // Without a memory key only the own-controller mark can apply.
            dialled = memoryNode ?: return ownControllerPhy(transport, default, link)
        } else {
            dialled = node
        }
        // True when the memory key equals the prefix label; the log then reports key=prefix, and
        // otherwise key=contact.
        val sessionKey = dialled == node
        val bad = if (relayedOffer) isBadVia(transport, dialled) else isBad(transport, dialled)
        // A rollback downgrade is consulted only for direct offers that carry no fresh bad mark,
        // and it gets its own log reason.
        val restricted = !bad && !relayedOffer &&
            LinkChangeRollbacks.isDowngraded(dialled, LinkChangeKind.PHY)
        // With neither condition, the own-controller mark may still turn a 2M default into 1M.
        if (!(bad || restricted)) return ownControllerPhy(transport, default, link)
        if (restricted) {
            runCatching { Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=$link | node=${logLabel(dialled)} | from=2M to=1M | reason=link_lost_after_phy_change | at=connect") }
            // Both downgrade paths return ONE_M_ADAPTIVE whatever the default was.
            return BlePhyPreference.ONE_M_ADAPTIVE
        }
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adaptive_phy: link=$link | node=${logLabel(dialled)} | from=2M to=1M " +
                "| reason=remembered | at=connect | via=${relayedOffer} | key=${if (sessionKey) "prefix" else "contact"}",
        )
        return BlePhyPreference.ONE_M_ADAPTIVE
    }

    /**
     * Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give "0aff". An empty
     * array gives an empty string, which isBad treats as no node.
     */
    internal fun prefixLabel(nodePrefix: ByteArray): String =
        nodePrefix.joinToString("") { "%02x".format(it) }

    /**
     * Builds a new adapter on each access, so own-controller marks share the marks slot unless an
     * override is set.
     */
    private val ownTwoMStore: OwnControllerTwoM.Store?
        get() = ownTwoMOverride ?: prefs?.let { p ->
            object : OwnControllerTwoM.Store {
                override fun get(key: String): Long? = p.get(key)
                override fun put(key: String, value: Long) = p.put(key, value)
                override fun remove(keys: Collection<String>) = p.remove(keys)
            }
        }

    private val ownTwoMEnabled: Boolean
        get() = PhySwitches.own2mMemory && enabled

    // Degrades a 2M request to 1M when this device's own controller is marked as stalling on 2M.
    internal fun ownControllerPhy(
        transport: BluetoothTransportOption,
        default: BlePhyPreference,
        link: String,
        nowMs: Long = System.currentTimeMillis(),
    ): BlePhyPreference {
        // Only a TWO_M default can be downgraded, and a forced experimental PHY always wins.
        if (!PhySwitches.own2mMemory || !enabled || transport == BluetoothTransportOption.CLASSIC_RFCOMM ||
            default != BlePhyPreference.TWO_M || DebugTunables.experimentalBlePhy != null
        ) return default
        val store = ownTwoMStore ?: return default
        if (!OwnControllerTwoM.marked(store, nowMs, ttlMs())) return default
        runCatching {
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=$link | node=none | from=2M to=1M | reason=own_controller_2m | at=connect | key=none")
        }
        return BlePhyPreference.ONE_M_ADAPTIVE
    }

    fun recordOwnTwoMStall(reason: String, nowMs: Long = System.currentTimeMillis()) {
        if (!ownTwoMEnabled) return
        if (RelayUpstream.active && DebugTunables.relayPhyGuard) return
        val store = ownTwoMStore ?: return
        val ttl = ttlMs()
        val result = OwnControllerTwoM.recordStall(store, nowMs, ttl)
        // A refreshed result takes precedence over a newly marked one; anything else logs as
        // pending.
        val phase = when {
            result.refreshed -> "refreshed"
            result.marked -> "marked"
            else -> "pending"
        }
        runCatching {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK adaptive_phy: link=memory | own_controller_2m=$phase | stalls=${result.stalls}/2 " +
                    "| windowH=24 | ttlH=${ttl / 3_600_000} | reason=$reason",
            )
        }
    }

    /**
     * Unlike recording a stall, recording a success is not blocked by the relay guard.
     */
    fun recordOwnTwoMSuccess(nowMs: Long = System.currentTimeMillis()) {
        if (!ownTwoMEnabled) return
        val store = ownTwoMStore ?: return
        val result = OwnControllerTwoM.recordSuccess(store, nowMs, ttlMs())
        // NOT_MARKED logs nothing, CLEARED logs "cleared", and any other result logs
        // "clean_setup".
        if (result == OwnControllerTwoM.SuccessResult.NOT_MARKED) return
        runCatching {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK adaptive_phy: link=memory | own_controller_2m=${if (result == OwnControllerTwoM.SuccessResult.CLEARED) "cleared" else "clean_setup"} " +
                    "| needed=2 | reason=symmetric_2m_setup",
            )
        }
    }

    // Node names are logged only in debug builds.
    internal fun logLabel(node: String, bound: Boolean = BuildConfig.DEBUG): String =
        if (bound) node else "peer"

    // Key under which an offered link is remembered: the recognised contact for rotating
    // identities (null when none), otherwise the advertised prefix.
    internal fun offerMemoryNode(rotating: Boolean, nodePrefix: ByteArray, contactKey: Boolean, recognisedContact: () -> String?): String? =
        if (rotating && contactKey) runCatching(recognisedContact).getOrNull()?.takeIf(String::isNotEmpty) else prefixLabel(nodePrefix)

    /**
     * A stall is remembered only when the feature is on and the link was direct. Rotating peers
     * need a non-empty contact node, and other peers need a non-empty prefix; otherwise the result
     * is null.
     */
    internal fun advertisedPeerToRemember(enabled: Boolean, stalled: Boolean, direct: Boolean, rotating: Boolean, nodePrefix: ByteArray, contactNode: String? = null): String? {
        if (!enabled || !stalled || !direct) return null
        if (rotating) return contactNode?.takeIf(String::isNotEmpty)
        return if (nodePrefix.isNotEmpty()) prefixLabel(nodePrefix) else null
    }

    internal fun viaKey(transport: BluetoothTransportOption, advertisedPrefix: String): String =
        "bad2m2via.${transport.name}.$advertisedPrefix"

    fun isBadVia(
        transport: BluetoothTransportOption,
        advertisedPrefix: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!enabled || transport == BluetoothTransportOption.CLASSIC_RFCOMM || advertisedPrefix.isEmpty()) return false
        return fresh(prefs?.get(viaKey(transport, advertisedPrefix)) ?: 0L, nowMs)
    }

    /**
     * Unlike recordBad, this returns silently under the relay guard.
     */
    fun recordBadVia(transport: BluetoothTransportOption, advertisedPrefix: String, reason: String) {
        if (!enabled || transport == BluetoothTransportOption.CLASSIC_RFCOMM || advertisedPrefix.isEmpty()) return
        if (RelayUpstream.active && DebugTunables.relayPhyGuard) return
        prefs?.put(viaKey(transport, advertisedPrefix), System.currentTimeMillis())
        Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | via=${logLabel(advertisedPrefix)} | transport=${transport.name} | bad2m=recorded | reason=$reason")
    }

    internal fun splitKey(transport: BluetoothTransportOption, split: GattPhySplit, node: String): String =
        "split2.${split.debugValue}.${transport.name}.$node"

    // The most recently recorded split that is still fresh, or null.
    internal fun rememberedSplit(
        marks: Map<String, Long>,
        transport: BluetoothTransportOption,
        node: String,
        nowMs: Long,
        ttlMs: Long = this.ttlMs(),
    ): GattPhySplit? = GattPhySplit.entries
        .mapNotNull { split -> marks[splitKey(transport, split, node)]?.takeIf { fresh(it, nowMs, ttlMs) }?.let { split to it } }
        .maxByOrNull { it.second }?.first

    fun splitFor(
        transport: BluetoothTransportOption,
        node: String,
        link: String,
        nowMs: Long = System.currentTimeMillis(),
    ): GattPhySplit? {
        // Splits apply only to BLE_GATT and need the direction-split tunable on as well as the
        // memory.
        if (!DebugTunables.phyDirectionSplit || !enabled || transport != BluetoothTransportOption.BLE_GATT || node.isEmpty()) return null
        // A node marked bad gets no split.
        if (isBad(transport, node, nowMs)) return null
        val store = prefs ?: return null
        val split = rememberedSplit(store.all(), transport, node, nowMs) ?: return null
        Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=$link | node=${logLabel(node)} | from=2M to=${split.let { adaptiveSplitLabel(it) }} | reason=remembered_split | at=connect")
        return split
    }

    fun recordSplitForAddress(address: String?, split: GattPhySplit, reason: String) {
        if (address == null) return
        val (transport, node) = addressHops[address] ?: return
        if (skipsRelayingHop(address in relayingHops, DebugTunables.relayPhyGuard)) {
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | split=${split.debugValue} | recorded=false | reason=$reason | hop_relays=true")
            return
        }
        recordSplit(transport, node, split, reason)
    }

    fun recordSplit(transport: BluetoothTransportOption, node: String, split: GattPhySplit, reason: String) {
        if (!enabled || transport != BluetoothTransportOption.BLE_GATT || node.isEmpty()) return
        if (RelayUpstream.active && DebugTunables.relayPhyGuard) {
            Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | split=${split.debugValue} | recorded=false | reason=$reason | relay_upstream=true")
            return
        }
        // Only one split is kept per node: the others are removed before recording this one.
        val at = System.currentTimeMillis()
        val store = prefs ?: return
        // Removing the other splits first leaves a single split key per node, so rememberedSplit
        // normally has only one candidate.
        store.remove(GattPhySplit.entries.filter { it != split }.map { splitKey(transport, it, node) })
        store.put(splitKey(transport, split, node), at)
        Log.i("BluetoothVideo", "BENCHMARK adaptive_phy: link=memory | node=${logLabel(node)} | transport=${transport.name} | split=${split.debugValue} | recorded=true | reason=$reason")
    }
}
