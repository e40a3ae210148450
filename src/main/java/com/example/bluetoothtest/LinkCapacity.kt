package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Locale

fun classifyLinkWindow(
    sendLinks: Int,
    receiveLinks: Int,
    saturatedSendLinks: Int,
    kbps: Int,
    radioLimited: Boolean = false,
): Pair<LinkLoadKind?, LinkWindowState> {
    // A node that both receives and sends is a relay; one that only sends over two or more links
    // fans out.
    val kind = when {
        // One send link suffices for a relay; receive-only nodes get no kind and are IDLE.
        sendLinks > 0 && receiveLinks > 0 -> LinkLoadKind.RELAY
        sendLinks >= 2 -> LinkLoadKind.FAN_OUT
        else -> null
    }
    // A light forwarding relay is traffic-healthy. A link-limited one is not.
    val state = when {
        kind == null -> LinkWindowState.IDLE
        // Order matters: a relay with one saturated link is PEER_LIMITED, and radioLimited only
        // affects relays.
        kind == LinkLoadKind.RELAY && (radioLimited || saturatedSendLinks >= 2) ->
            LinkWindowState.SATURATED
        kind == LinkLoadKind.FAN_OUT && saturatedSendLinks >= 2 -> LinkWindowState.SATURATED
        saturatedSendLinks > 0 -> LinkWindowState.PEER_LIMITED
        kbps > 0 -> LinkWindowState.HEALTHY
        else -> LinkWindowState.IDLE
    }
    return kind to state
}

/**
 * Local-path capacity learned from this handset's own completed transfers. Ceilings, proven
 * rates and probes live in the "link_capacity" prefs; per-peer rates live in sealed records.
 *
 * update(), resetLearnedState() and clearSustainedRates() are @Synchronized; the shared
 * state fields are @Volatile.
 */
object LinkCapacity {
    private const val PREFS = "link_capacity"

    @Volatile private var prefs: SharedPreferences? = null
    const val PEER_RECORDS_FILE = "link-peers.bin"
    const val PEER_RECORDS_MAX = 256
    private const val PEER_LINK_REWRITE_MS = 60_000L

    private const val SUSTAINED_FORMAT = 2
    private const val CEILING_ATTRIBUTION_VERSION = 3

    @Volatile
    var features: PhoneRadioFeatures? = null
        private set

    // Key of the last ceiling_probe log line, so each opening is logged once.
    @Volatile private var lastProbeLog: String? = null

    @Volatile private var buildStamp: Long = 0L

    // Sealed per-peer records (one-day expiry); the plaintext prefs keys are the legacy source.
    private val peerSlot = SealedRecordsSlot(
        PEER_RECORDS_FILE, PEER_RECORDS_MAX, 86_400_000L,
    ) { app -> plainPeerSource(app) }

    /** Application context for the peer records, set by [openPeerRecords]. */
    @Volatile private var peerContext: Context? = null
    /**
     * Null until openPeerRecords runs; peer reads then return null and writes do nothing.
     */
    private val peerRecords: SealedRecords? get() {
        val context = peerContext ?: return null
        return peerSlot.get(context)
    }

    internal fun openPeerRecords(context: Context): SealedRecords {
        peerContext = context.applicationContext
        return peerSlot.get(context)
    }
    fun attach(context: Context, adapter: BluetoothAdapter?) {
        WifiCoexistence.attach(context)
        BluetoothAudioCoexistence.attach(context)
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // peerContext is set before the slot is opened, so even if opening throws here, later
        // reads go through the slot again.
        runCatching { openPeerRecords(context) }
        AdaptivePhyMemory.attach(context)
        // The install's last update time keys build-bound sustained rates.
        buildStamp = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        if (adapter != null) features = PhoneRadioFeatures.read(adapter)
        // The features summary is not persisted while a wipe is running.
        if (!WipeGuard.active) {
            features?.let { current -> prefs?.edit()?.putString("features", current.summary)?.apply() }
        }
        val matrix = features?.summary ?: "unavailable"
        val wifi = WifiCoexistence.connectedFrequencyMhz()?.let { "$it MHz" } ?: "not connected"
        Log.i(
            "BluetoothVideo",
            "Phone radio features: $matrix; Wi-Fi $wifi; ${BluetoothAudioCoexistence.benchmarkField()}",
        )
        BluetoothTransportOption.entries.forEach {
            Log.i("BluetoothVideo", "Link capacity ${summary(it)}")
        }
    }

    fun priorKbps(transport: BluetoothTransportOption): Double = LinkCapacityPolicy.priorKbps(
        learned = learned(transport, LinkLoadKind.FAN_OUT),
        assumedKbps = DebugTunables.experimentalBlePhy?.pacerPriorKbps(transport)?.toDouble()
            ?: run {
            // An LE phone known to lack the 2M PHY falls back to a 1M-PHY rate.
            if (transport != BluetoothTransportOption.CLASSIC_RFCOMM &&
                features?.le2MPhy == false
            ) 300.0 else MeshBandwidthEstimator.safeAggregateKbps(transport)
        },
        nowMs = System.currentTimeMillis(),
    )

    // Ceilings written before attribution version 3 are not trusted.
    internal fun usableCeiling(kind: LinkLoadKind, version: Int): Boolean =
        version >= CEILING_ATTRIBUTION_VERSION

    /**
     * Prefs key prefix for a transport on a carrier. Wifi carriers use their own name; the
     * Bluetooth key carries the 2.4 GHz Wi-Fi, audio coexistence and PHY suffixes.
     */
    private fun radioKey(
        transport: BluetoothTransportOption,
        carrier: CarrierKind = CarrierKind.BLUETOOTH,
    ): String = if (carrier.isWifi) carrier.name
    else "${transport.name}${if (WifiCoexistence.sharesBluetoothBand() || WifiRadio.ledger.band24PathLive) ".wifi24" else ""}" +
        BluetoothAudioCoexistence.capacityKeySuffix() +
        phyCapacityKey(transport, DebugTunables.experimentalBlePhy)

    fun learned(
        transport: BluetoothTransportOption,
        kind: LinkLoadKind,
        carrier: CarrierKind = CarrierKind.BLUETOOTH,
    ): LearnedLinkCapacity {
        val prefs = prefs ?: return LearnedLinkCapacity()
        val radio = radioKey(transport, carrier)
        val key = "$radio.${kind.key}"
        // Keys with no version read as 1, so ceilings that carry no version are never trusted.
        val ceilingVersion = prefs.getInt("$key.ceilingVersion", 1)
        return LearnedLinkCapacity(
            provenKbps = prefs.getInt("$key.proven", 0),
            ceilingKbps = prefs.getInt("$key.ceiling", 0)
                .takeIf { it > 0 && usableCeiling(kind, ceilingVersion) },
            ceilingMeasuredAtMs = prefs.getLong("$key.ceilingAt", 0L),
            probeKbps = prefs.getInt("$radio.probe", 0),
            probeMeasuredAtMs = prefs.getLong("$radio.probeAt", 0L),
        )
    }

    fun budgetKbps(
        transport: BluetoothTransportOption,
        kind: LinkLoadKind,
        perLinkKbps: Double,
    ): Double {
        val capacity = learned(transport, kind)
        val now = System.currentTimeMillis()
        val provenScale = LinkCapacityPolicy.fanOutProvenScale(kind, DebugTunables.fanoutProvenLinks)

        // With probe recovery off, no failure count is read and no probe opening is logged.
        if (!DebugTunables.ceilingProbeRecovery) {
            return LinkCapacityPolicy.budgetKbps(
                learned = capacity,
                priorKbps = priorKbps(transport),
                perLinkKbps = perLinkKbps,
                nowMs = now,
                provenScale = provenScale,
            )
        }

        val failures = probeFailures(transport, kind)
        val open = LinkCapacityPolicy.ceilingProbeOpen(capacity, failures, now)
        // One shared field holds the last logged key, so an opening is logged once per ceiling
        // measurement unless another transport or kind logs in between.
        val logKey = "${transport.name}.${kind.key}.$open.${capacity.ceilingMeasuredAtMs}"
        if (open && lastProbeLog != logKey) {
            lastProbeLog = logKey
            Log.i(
                "BluetoothVideo",
                "BENCHMARK ceiling_probe: open | transport=${transport.name} | kind=${kind.key}" +
                    " | ceiling=${capacity.ceilingKbps} | failures=$failures" +
                    " | cooldownMs=${LinkCapacityPolicy.ceilingProbeCooldownMs(failures)}",
            )
        }
        return LinkCapacityPolicy.probingBudgetKbps(
            capacity,
            priorKbps(transport),
            perLinkKbps,
            now,
            open,
            provenScale,
        )
    }

    // Consecutive failed ceiling probes for this transport and load kind.
    private fun probeFailures(transport: BluetoothTransportOption, kind: LinkLoadKind): Int {
        val prefs = prefs ?: return 0
        // Failures are always read under the Bluetooth carrier key.
        return prefs.getInt("${radioKey(transport)}.${kind.key}.ceilingProbes", 0)
    }

    fun recordHealthy(transport: BluetoothTransportOption, kind: LinkLoadKind, kbps: Int) {
        update(transport, kind) {
            LinkCapacityPolicy.withHealthy(it, kbps, System.currentTimeMillis())
        }
    }

    fun recordCeiling(transport: BluetoothTransportOption, kind: LinkLoadKind, kbps: Int) {
        update(transport, kind) {
            LinkCapacityPolicy.withCeiling(it, kbps, System.currentTimeMillis())
        }
    }

    /** Last sustainable send rate for this peer on this lane, if still fresh. */
    fun sustainedVideoBps(
        transport: BluetoothTransportOption,
        use: String,
        peer: String,
        buildKeyed: Boolean = false,
    ): Int? {
        val record = peerRecords?.get(sustainedKey(transport, use, peer, buildKeyed))
            ?: return null
        return sustainedBpsOf(record, buildKeyed, buildStamp, System.currentTimeMillis())
    }

    /**
     * A build-keyed record is "bps,stamp" and only counts for the same build; a plain one is
     * the bare bps. Either is dropped after one day.
     */
    internal fun sustainedBpsOf(
        record: SealedRecords.Record,
        buildKeyed: Boolean,
        build: Long,
        nowMs: Long,
    ): Int? {
        val parts = record.value.split(',')
        // A build-keyed read needs the second field to equal the current build; a missing or
        // unparsable stamp fails the match.
        if (buildKeyed && parts.getOrNull(1)?.toLongOrNull() != build) return null
        val age = nowMs - record.atMs
        // A negative age, from a clock moved back or a future stamp, fails the range check just
        // like a record a day old.
        return parts[0].toIntOrNull()?.takeIf { it > 0 && age in 0L..<86_400_000L }
    }

    fun recordSustainedVideoBps(
        transport: BluetoothTransportOption,
        use: String,
        peer: String,
        bps: Int,
        buildKeyed: Boolean = false,
    ) {
        // Nothing is written while a wipe is running.
        if (WipeGuard.active) return
        val key = sustainedKey(transport, use, peer, buildKeyed)
        peerRecords?.put(key, if (buildKeyed) "$bps,$buildStamp" else "$bps")
    }

    /** Prefs key for the peer-keyed sustained record. */
    private fun sustainedKey(
        transport: BluetoothTransportOption,
        use: String,
        peer: String,
        buildKeyed: Boolean,
    ): String = sustainedKeyName(radioKey(transport), use, peer, buildKeyed)

    /** Build-keyed records use the "sustained" family, the others "sustained2". */
    internal fun sustainedKeyName(
        radio: String,
        use: String,
        peer: String,
        buildKeyed: Boolean,
    ): String = "$radio.${if (buildKeyed) "sustained" else "sustained2"}.$use.$peer"

    // ── Measured peer-link capacity ──────────────────────────────────
    // Keyed by radio and peer.

    fun peerLinkKbps(transport: BluetoothTransportOption, peer: String): Int? {
        val record = peerRecords?.get("${radioKey(transport)}.peerlink.$peer") ?: return null
        // Records older than one day, or stamped in the future, are ignored.
        val age = System.currentTimeMillis() - record.atMs
        // A non-numeric stored value reads as no record.
        return record.value.toIntOrNull()
            ?.takeIf { it > 0 && age in 0L..<86_400_000L }
    }

    fun recordPeerLinkKbps(transport: BluetoothTransportOption, peer: String, kbps: Int) {
        val store = peerRecords ?: return
        // Empty peers and non-positive rates are never stored.
        if (peer.isEmpty() || kbps <= 0 || WipeGuard.active) return
        val key = "${radioKey(transport)}.peerlink.$peer"
        val now = System.currentTimeMillis()
        val stored = store.get(key)
        val previous = stored?.value?.toIntOrNull() ?: 0
        // With no stored record the age is measured from 0, which is always past the minute
        // window.
        val age = now - (stored?.atMs ?: 0L)
        // Small changes within a minute of the last write are not rewritten.
        if (peerLinkNeedsRewrite(previous, kbps, age)) {
            store.put(key, kbps.toString(), now)
        }
    }

    /** Keys that name a peer: sustained rates and measured peer links. */
    internal fun isPeerKey(key: String): Boolean =
        isSustainedKey(key) || ".peerlink." in key

    /**
     * The pre-seal key space wrapped in the record shape: each numeric value takes
     * "<key>.at" as its time and "<key>.build" as its build stamp.
     */
    internal fun plainPeerRecords(all: Map<String, *>): Map<String, SealedRecords.Record> =
        all.keys.filter(::isPeerKey).filterNot {
            // The companion ".at" and ".build" keys also contain the peer marker, so they are
            // excluded as records of their own.
            it.endsWith(".at") || it.endsWith(".build")
        }.mapNotNull { key ->
            val bps = all[key] as? Int ?: return@mapNotNull null
            // A value without a Long ".at" companion is dropped, since a record needs a time.
            val at = all["$key.at"] as? Long ?: return@mapNotNull null
            val build = all["$key.build"] as? Long
            // A stored build stamp yields the same "bps,stamp" shape that build-keyed records use.
            key to SealedRecords.Record(build?.let { "$bps,$it" } ?: "$bps", at)
        }.toMap()

    /** Legacy plaintext peer records in the link_capacity prefs. */
    private fun plainPeerSource(app: Context) =
        object : LegacyPlain {
            override val cache = true
            override fun read(): Map<String, SealedRecords.Record> {
                val all = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
                return plainPeerRecords(all)
            }
            override fun clean(): Boolean = PlainPreferences.removeKeys(app, PREFS, ::isPeerKey)
        }

    // Rewrite when there is no usable previous value, the stored one is a minute old or
    // older (or from the future), or the rate moved by at least a tenth.
    internal fun peerLinkNeedsRewrite(previousKbps: Int, kbps: Int, ageMs: Long): Boolean =
        previousKbps <= 0 || ageMs !in 0L..<PEER_LINK_REWRITE_MS ||
            kotlin.math.abs(kbps - previousKbps) * 10 >= previousKbps

    @Synchronized
    fun resetLearnedState(): String {
        val prefs = prefs
        // No prefs yet gives an empty target list and nothing is removed.
        val targets = prefs?.all?.keys?.filter { isCeilingKey(it) }.orEmpty()
        if (targets.isNotEmpty()) {
            // Removed synchronously.
            prefs?.edit()?.let { editor ->
                targets.forEach { editor.remove(it) }
                // commit() rather than apply() so the ceilings are gone before the counts below
                // are returned.
                editor.commit()
            }
        }
        val sustained = clearSustainedRates()
        // One ".ceiling" key exists per transport and kind, so companion keys are not counted.
        val armed = targets.count { it.endsWith(".ceiling") }
        val arena = AdaptivePhyMemory.clearAll()
        return "ceilings=$armed | sustained=$sustained | bad2m=$arena"
    }

    internal fun isCeilingKey(key: String): Boolean =
        key.endsWith(".ceiling") ||
            key.endsWith(".ceilingAt") ||
            key.endsWith(".ceilingVersion") ||
            key.endsWith(".ceilingProbes")

    fun learnedStateSummary(): String {
        val now = System.currentTimeMillis()
        val ceilings = BluetoothTransportOption.entries.flatMap { transport ->
            LinkLoadKind.entries.mapNotNull { kind ->
                val capacity = learned(transport, kind)
                LinkCapacityPolicy.freshCeiling(capacity, now)?.let {
                    "${transport.name}.${kind.key}=${it}(%.0fmin)".format(
                        Locale.ROOT,
                        (now - capacity.ceilingMeasuredAtMs) / 60_000.0,
                    )
                }
            }
        }.joinToString(",").ifEmpty { "none" }
        val arena = AdaptivePhyMemory.summary(now)
        return "ceilings=$ceilings | bad2m=$arena"
    }

    /** Removes every sustained rate; returns the count removed, or "pending" while the store loads. */
    @Synchronized
    fun clearSustainedRates(): String {
        // With no peer store open there is nothing to clear.
        val store = peerRecords ?: return "0"
        // An unloaded store cannot report a trustworthy count yet.
        val loaded = store.isLoaded()
        // Counted before retain runs. On an unloaded store the count may miss records, hence
        // "pending".
        val count = store.keys().count(::isSustainedKey)
        store.retain { !isSustainedKey(it) }
        return if (loaded) count.toString() else "pending"
    }

    fun sustainedRatesSummary(): String {
        val store = peerRecords ?: return "unavailable"
        // Until the store loads, its contents may be incomplete, so no list is given.
        if (!store.isLoaded()) return "loading"
        val rates = store.all().filterKeys(::isSustainedKey)
            .mapValues { it.value.value.substringBefore(',') }
        return if (rates.isEmpty()) "none"
        else rates.entries.sortedBy { it.key }.joinToString(" | ") { "${it.key}=${it.value}" }
    }

    // Matches both sustained families ("sustained" and "sustained2").
    internal fun isSustainedKey(key: String): Boolean =
        ".sustained." in key || ".sustained2." in key

    /**
     * The send chooser's handle onto the sustained rates. With no local record the caller's
     * fallback applies.
     */
    internal fun sustainedRateMemory(
        transport: BluetoothTransportOption,
        use: String,
        buildKeyed: Boolean = false,
        unknownPeerStartBps: () -> Int? = { null },
    ): SustainedRateMemory = object : SustainedRateMemory {
        // The caller's fallback is used only when no fresh local record matches.
        override fun startBps(peer: String): Int? =
            sustainedVideoBps(transport, use, peer, buildKeyed)
                ?: unknownPeerStartBps()
        override fun record(peer: String, bps: Int) =
            recordSustainedVideoBps(transport, use, peer, bps, buildKeyed)
    }

    fun measuredLinkKbps(transport: BluetoothTransportOption): Int? =
        LinkCapacityPolicy.freshProbe(learned(transport, LinkLoadKind.FAN_OUT), System.currentTimeMillis())

    /** The named carrier's measured rate, in the same shared key space (BLUETOOTH == legacy). */
    fun measuredLinkKbps(transport: BluetoothTransportOption, carrier: CarrierKind): Int? =
        LinkCapacityPolicy.freshProbe(
            learned(transport, LinkLoadKind.FAN_OUT, carrier),
            System.currentTimeMillis(),
        )

    fun recordProbe(transport: BluetoothTransportOption, kbps: Int, carrier: CarrierKind = CarrierKind.BLUETOOTH) {
        update(transport, LinkLoadKind.FAN_OUT, carrier) {
            LinkCapacityPolicy.withProbe(it, kbps, System.currentTimeMillis())
        }
    }

    fun summary(transport: BluetoothTransportOption): String {
        val now = System.currentTimeMillis()
        val probe = LinkCapacityPolicy.freshProbe(learned(transport, LinkLoadKind.FAN_OUT), now)
        val coex = if (WifiCoexistence.sharesBluetoothBand()) " (2.4 GHz Wi-Fi active)" else ""
        return buildString {
            append(transport.shortLabel)
            append(coex)
            append(": probe ")
            append(probe?.let { "$it kbps" } ?: "none")
            append(", prior ${"%.0f".format(priorKbps(transport))} kbps")
            LinkLoadKind.entries.forEach { kind ->
                val capacity = learned(transport, kind)
                val ceiling = LinkCapacityPolicy.freshCeiling(capacity, now)
                append(" | ")
                append(kind.label)
                append(" proven ")
                append(capacity.provenKbps)
                append(", ceiling ")
                append(ceiling?.toString() ?: "none")
            }
        }
    }

    @Synchronized
    private fun update(
        transport: BluetoothTransportOption,
        kind: LinkLoadKind,
        carrier: CarrierKind = CarrierKind.BLUETOOTH,
        change: (LearnedLinkCapacity) -> LearnedLinkCapacity,
    ) {
        val prefs = prefs ?: return
        // Nothing is written while a wipe is running.
        if (WipeGuard.active) return
        val before = learned(transport, kind, carrier)
        val after = change(before)
        // An unchanged result writes nothing, so the probe-failure count is only advanced by a
        // real change.
        if (after == before) return
        val radio = radioKey(transport, carrier)
        val prefix = "$radio.${kind.key}"
        // Whether this change carries a newly measured ceiling.
        val measuredThisTransfer = after.ceilingMeasuredAtMs != before.ceilingMeasuredAtMs
        val failures = LinkCapacityPolicy.nextProbeFailures(
            beforeFresh = LinkCapacityPolicy.freshCeiling(before, System.currentTimeMillis()) != null,
            rerecorded = measuredThisTransfer,
            after = after,
            failures = prefs.getInt("$prefix.ceilingProbes", 0),
        ).takeIf { DebugTunables.ceilingProbeRecovery } ?: 0
        prefs.edit()
            .putInt("$prefix.ceilingProbes", failures)
            .putInt("$prefix.proven", after.provenKbps)
            .putInt("$prefix.ceiling", after.ceilingKbps ?: 0)
            .putLong("$prefix.ceilingAt", after.ceilingMeasuredAtMs)
            .putInt("$prefix.ceilingVersion", CEILING_ATTRIBUTION_VERSION)
            .putInt("$radio.probe", after.probeKbps)
            .putLong("$radio.probeAt", after.probeMeasuredAtMs)
            .apply()
        if (after.ceilingKbps != before.ceilingKbps ||
            after.probeKbps != before.probeKbps ||
            after.provenKbps > before.provenKbps + 25 ||
            after.provenKbps < before.provenKbps
        ) {
            Log.i("BluetoothVideo", "Link capacity ${summary(transport)}")
        }
    }
}
