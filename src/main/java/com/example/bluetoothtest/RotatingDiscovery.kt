package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide rotating-discovery clock and rotation Handler. The
 * [DiscoveryEpochClock] holds the persisted epoch/generation state and the
 * read/roll logic; SharedPreferences persistence and [SystemClock] are passed
 * in. Failures are swallowed and leave discovery quiet.
 */
object RotatingDiscovery {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val random = SecureRandom()

    private var clock: DiscoveryEpochClock? = null
    private var nodeId: ByteArray? = null
    private var appContext: Context? = null

    /**
     * Presence lease vault: derives the day keys used for advertising and
     * recognition. Null before [init] and after [clearForWipe].
     */
    private var vault: PresenceVault? = null

    // Own RDIs cached under the (epoch, role) key and the vault generation.
    private var ownIdsCache: Triple<Long, Long, List<ByteArray>>? = null

    /** Per-role offering-presence state (off-air + grace pinning). */
    private val pins = HashMap<Int, OpeningPins>()

    /** Stranger-handle tarpit. */
    val tarpit = StrangerTarpit()

    /** Discovery-tab handles-visible window. In-memory only. */
    @Volatile private var visibleUntilEpoch = -1L
    @Volatile private var visibleStartedElapsedMs = 0L
    @Volatile private var visibleNotified = false
    @Volatile private var checkedEpoch = -1L

    // Set once the vault window has been logged; afterwards only changes are logged.
    @Volatile private var windowLogged = false

    /**
     * The in-memory recognition table, rebuilt from the vault's lease holders
     * on boundary ticks and lifecycle events.
     */
    val recognition: RecognitionTable = RecognitionTable()

    /**
     * Single daemon thread that serialises vault maintenance and the
     * recognition-table rebuilds off the main thread.
     */
    private val tableThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "RotatingDiscoveryTable").apply { isDaemon = true }
    }

    /**
     * Called once from application onCreate. The persisted state is
     * `commit()`ed (never `apply()`).
     */
    @Synchronized
    fun init(context: Context, identity: NodeId) {
        val newNode = identity.toByteArray()
        // Re-init with the same node id is a no-op; a different identity rebuilds the clock, vault
        // and pins from scratch.
        if (appContext != null && nodeId?.contentEquals(newNode) == true) return
        val app = context.applicationContext
        appContext = app
        nodeId = newNode

        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // BOOT_COUNT can be missing or unreadable, so "unknown" stands in as the boot id handed to
        // the clock.
        val bootId = runCatching {
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT).toString()
        }.getOrDefault("unknown")
        // Every state change the clock makes is written back through saveState, which commits
        // synchronously on the calling thread.
        val engine = DiscoveryEpochClock(loadState(prefs), bootId) { state ->
            saveState(prefs, state)
        }
        clock = engine
        // Vault over the encrypted lease file; the legacy single-key file is
        // read and deleted through the adapter callbacks.
        val legacyFile = File(app.noBackupFilesDir, KEY_FILE)
        val vaultDir = File(app.noBackupFilesDir, VAULT_DIR)
        val backend = IdentityVerification.atRestCipher()
        vault = PresenceVault(
            store = PresenceStore(File(vaultDir, PRESENCE_FILE), backend),
            floor = object : GenerationFloor {
                // The vault's generation floor is the clock's persisted generation, so raising it
                // on either side moves both.
                override fun get(): Long = engine.state.generation

                override fun raiseTo(value: Long) {
                    engine.raiseGeneration(value)
                }
            },
            legacyKey = { readLegacyKey(legacyFile) },
            onLegacyImported = @Suppress("TooGenericExceptionCaught") {
                try {
                    // A failed delete is ignored; the legacy file may then be read again on a
                    // later init.
                    legacyFile.delete()
                } catch (_: Throwable) {
                }
                Unit
            },
            // The later of the stored last epoch and the wall-clock epoch.
            epochSource = {
                maxOf(engine.state.lastEpoch, RotatingDiscoveryIds.wallEpoch(
                        DiscoveryWallClock.nowMs().floorDiv(1000L))
                )
            },
        )
        // Load the vault eagerly; failures leave it to load lazily.
        try { vault?.ensureLoaded() } catch (_: Throwable) {}
        // Pins and cached ids from a previous identity must not be re-advertised.
        pins.clear()
        ownIdsCache = null
        // This rebuild is queued ahead of the reconciliation task below on the single table
        // thread.
        requestRecognitionRebuild()
        // Reconciliation is disk work and runs on the table thread.
        val v = vault
        tableThread.execute {
            // Drop presence for identities that are no longer verified
            // contacts. Skipped when the identity store is unreadable, and
            // when it reads empty while the peer store still has entries.
            try {
                val verification = IdentityVerification.get(app)
                if (verification.storeUnreadableCause() == null) {
                    val verified = verification.verifiedContacts()
                    if (verified.isNotEmpty() || PeerIdentityGate.store?.hasAny() != true) {
                        v?.reconcile(verified.map { it.fingerprint.nodeId }.toSet())
                    }
                }
            } catch (_: Throwable) {
                // No identity reading: do not purge.
            }
            // Drop presence for blocked peers; null (no purge) while the
            // blocked list is unreadable.
            try {
                v?.requestBlockedReconcile {
                    if (BlockedPeople.isUnreadable(app)) null
                    else BlockedPeople.list(app).map { it.fingerprint.nodeId }.toSet()
                }
            } catch (_: Throwable) {
            }
            // Rebuilds again so the table reflects holders removed by reconciliation.
            requestRecognitionRebuild()
        }
    }

    val isStarted: Boolean
        @Synchronized get() = clock != null

    /** The offline presence vault, or null before init. */
    @Synchronized
    fun presenceVault(): PresenceVault? = vault

    /**
     * Communication wipe: wipe the vault and drop the clock, identity, pins,
     * cached ids, window state and listeners.
     */
    @Synchronized
    fun clearForWipe() {
        vault?.wipe()
        vault = null
        // An empty rebuild clears recognition hits immediately, without waiting for the table
        // thread.
        recognition.rebuild(emptyList(), 0L, 0L)
        ownIdsCache = null
        clock = null
        nodeId = null
        appContext = null
        pins.clear()
        checkedEpoch = -1L
        windowLogged = false
        visibleUntilEpoch = -1L
        visibleNotified = false
        listeners.clear()
    }

    /** The app context, or null before init. */
    @Synchronized
    fun appContextOrNull(): Context? = appContext

    /**
     * Close the handles-visible window and notify listeners at once.
     */
    fun stopVisibleByHandle() {
        synchronized(this) {
            visibleUntilEpoch = -1L
        }
        // -1 is passed to listeners when the clock is not initialised.
        val now = runCatching { currentEpoch() }.getOrDefault(-1L)
        // Listeners are always invoked on the main looper, one failure not stopping the rest.
        handler.post {
            for (l in listeners) {
                try {
                    l(now)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Current epoch as resolved by the clock.
     * `synchronized` on the instance because callers arrive from the main thread
     * and the table thread concurrently.
     */
    @Synchronized
    fun currentEpoch(): Long {
        // Throws before init and after clearForWipe; background callers wrap this in runCatching.
        val c = clock ?: error("Rotating discovery is not initialised")
        val out = c.read(DiscoveryWallClock.nowMs(), SystemClock.elapsedRealtime())
        // After a forward-jump recovery the clock starts a new generation; the vault adopts it and
        // pins from the old generation are dropped before the table is rebuilt.
        if (out.newGeneration) {
            vault?.adoptGeneration(c.state.generation)
            pins.clear()
            Log.i(TAG, "${debug()}rotid_clock: event=forward_jump_recovery | generation=${c.state.generation}")
            requestRecognitionRebuild()
        }
        return out.epoch
    }

    /** Live entry for [role] at the current epoch; pinned as advertised. */
    @Synchronized
    fun advertise(role: Int): OpeningEntry {
        // Throws before init; the entry is created and pinned under the same lock.
        val epoch = currentEpoch()
        val entry = ownEntryFor(epoch, epoch, role)
            ?: error("No day key for epoch $epoch")
        // Pin for this role and mark the round live.
        pins.getOrPut(role) { OpeningPins() }.onAdvertised(entry, SystemClock.elapsedRealtime())
        return entry
    }

    /**
     * Own entry for [idEpoch] under the vault's day key. The key is zeroed
     * after use and never cached.
     */
    private fun ownEntryFor(idEpoch: Long, currentEpoch: Long, role: Int): OpeningEntry? {
        val vault = requireNotNull(vault)
        // Null when the vault holds no day key for this epoch; callers turn that into an error or
        // skip the epoch.
        val key = vault.dayKey(idEpoch, currentEpoch) ?: return null
        return try {
            RotatingDiscoveryIds.ownEntry(key, requireNotNull(nodeId),
                idEpoch, role)
        } finally {
            // Runs even when ownEntry throws, so the key bytes never outlive this call.
            key.fill(0)
        }
    }

    /** Convenience: just the current epoch's RDI1 for [role]. */
    @Synchronized
    fun currentId(role: Int): ByteArray {
        val epoch = currentEpoch()
        return ownEntryFor(epoch, epoch, role)?.rdi
            ?: error("No day key for epoch $epoch")
    }

    /**
     * Own RDI1 values for [role]: the current epoch's plus the previous
     * epoch's. Empty when not initialised.
     */
    @Synchronized
    fun ownRdis(role: Int): List<ByteArray> {
        val vault = vault ?: return emptyList()
        if (nodeId == null) return emptyList()
        val current = try {
            currentEpoch()
        } catch (_: Throwable) {
            return emptyList() // not initialised
        }
        val gen = vault.generation()
        // Cache key packs epoch and role into one Long, e.g. epoch 5, role 1 gives (5 shl 8) xor 1
        // = 1281; it stays distinct per pair only while role is within 0..255.
        val key = (current shl 8) xor role.toLong()
        val cached = ownIdsCache
        // The vault generation is part of the check, so adopting a new generation invalidates the
        // cached ids even within the same epoch.
        if (cached != null && cached.first == key && cached.second == gen) {
            return cached.third
        }
        // Epoch 0 has no predecessor, so it yields [0]; epoch 10 yields [10, 9].
        val epochs = listOf(current, current - 1L).filter { it >= 0 }
        // Epochs with no day key are dropped, so the list may hold one id or none.
        val ids = epochs.mapNotNull { ownEntryFor(it, current, role)?.rdi }
        ownIdsCache = Triple(key, gen, ids)
        return ids
    }

    /** Mark a transfer round of [role] finished (off-air). */
    @Synchronized
    fun offAir(role: Int) {
        // No-op for a role that was never advertised.
        pins[role]?.offAir(SystemClock.elapsedRealtime())
    }

    @Synchronized
    fun pinned(role: Int): List<OpeningEntry> =
        pins[role]?.pinned(SystemClock.elapsedRealtime()).orEmpty()

    // ---- Periodic boundary notification --------------------------------------

    private val listeners = CopyOnWriteArraySet<(Long) -> Unit>()
    private val check = Runnable {
        val epoch = runCatching { currentEpoch() }.getOrNull()
        // Close transition: edge-fired once per window, notified like a
        // boundary so listeners observe it.
        if (visibleNotified && !visibleByHandle()) {
            visibleNotified = false
            Log.i(TAG, "${debug()}rotid_visible_window: event=end")
            // Only when the epoch is unchanged: if a boundary was also crossed, the branch below
            // notifies, so listeners are not called twice for one tick.
            if (epoch != null && epoch == checkedEpoch) {
                for (l in listeners) try { l(epoch) } catch (_: Throwable) {
                    // One failing listener must not stop the notification loop.
                }
            }
        }
        // A null epoch (clock not initialised) skips boundary handling but still reschedules
        // below.
        if (epoch != null && epoch != checkedEpoch) {
            val previous = checkedEpoch
            checkedEpoch = epoch
            requestRecognitionRebuild()
            // The first observed epoch (previous < 0) is only recorded.
            if (previous >= 0) {
                // BENCHMARK: observed epoch boundary and its offset within the epoch.
                if (BuildConfig.DEBUG) {
                    // Offset inside the current epoch, e.g. with 900-second epochs it falls in
                    // 0..899999 ms.
                    val offsetMs = DiscoveryWallClock.nowMs().mod(
                        RotatingDiscoveryIds.epochSeconds * 1000L
                    )
                    Log.i(TAG, "BENCHMARK rotid_boundary: epoch=$epoch | previous=$previous | " +
                            "wallOffsetMs=$offsetMs | listeners=${listeners.size}")
                }
                for (l in listeners) try { l(epoch) } catch (_: Throwable) {}
            }
        }
        // Arm the next boundary check only while someone listens.
        schedule()
    }

    fun addBoundaryListener(listener: (Long) -> Unit) {
        // Mark the current epoch as already seen on the FIRST registration, so a
        // listener attaching mid-epoch does not get an immediate boundary callback.
        val first = runCatching { currentEpoch() }.getOrNull()
        // Only the first registration records the epoch; later listeners share the existing
        // checkedEpoch.
        synchronized(this) { if (checkedEpoch < 0 && first != null) checkedEpoch = first }
        listeners.add(listener)
        // Post, never call: scheduling runs on the handler thread.
        handler.post { schedule() }
    }

    /** Pair with [addBoundaryListener] on teardown. */
    fun removeBoundaryListener(listener: (Long) -> Unit) {
        // A check already posted still runs once, then schedule stops ticking if the set is now
        // empty.
        listeners.remove(listener)
    }

    private fun schedule() {
        // Removing first keeps at most one pending check, since both the Runnable and
        // addBoundaryListener call schedule.
        handler.removeCallbacks(check)
        if (listeners.isEmpty()) return  // stop ticking when nobody listens
        // Lands 50 ms past the boundary; the 60-second cap means a wall-clock change is noticed
        // within a minute.
        val delay = RotatingDiscoveryIds.msUntilBoundary(DiscoveryWallClock.nowMs()) + BOUNDARY_PAD_MS
        // Cap how far out one tick can sleep.
        handler.postDelayed(check, minOf(delay, MAX_CHECK_MS))
    }

    /** True while the handles-visible window is open; closes it once expired. */
    @Synchronized
    fun visibleByHandle(): Boolean {
        val end = visibleUntilEpoch
        if (end < 0L) return false
        // The wall-clock end and the elapsed-realtime cap must both hold, so moving the wall clock
        // back cannot keep the window open past MAX_MS.
        val active = VisibleByHandleWindow.isActive(end, DiscoveryWallClock.nowMs().floorDiv(1000L)) &&
            SystemClock.elapsedRealtime() - visibleStartedElapsedMs < VisibleByHandleWindow.MAX_MS
        if (!active) visibleUntilEpoch = -1L
        return active
    }

    /**
     * Open the handles-visible window and notify listeners at once.
     * Returns the window end in wall-clock milliseconds.
     */
    fun startVisibleByHandle(): Long {
        NameWindowRuntime.onHandleWindowStart()
        val nowSeconds = DiscoveryWallClock.nowMs().floorDiv(1000L)
        synchronized(this) {
            // Stored in epoch units; the return value below converts it to milliseconds.
            visibleUntilEpoch = VisibleByHandleWindow.endEpoch(nowSeconds)
            visibleStartedElapsedMs = SystemClock.elapsedRealtime()
            visibleNotified = true
        }
        val now = runCatching { currentEpoch() }.getOrDefault(-1L)
        Log.i(TAG, "${debug()}rotid_visible_window: event=start | endEpoch=$visibleUntilEpoch")
        handler.post {
            for (l in listeners) {
                try {
                    l(now)
                } catch (_: Throwable) {
                }
            }
        }
        // E.g. end epoch 100 with 900-second epochs gives 90_000_000 ms.
        return visibleUntilEpoch * RotatingDiscoveryIds.epochSeconds * 1000L
    }

    /** Random silence after a boundary: 1000..8000 ms. */
    fun boundarySilenceMs(): Long = random.nextInt(7001) + 1000L

    private fun debug(): String = if (BuildConfig.DEBUG) "BENCHMARK " else ""

    // ---- Persistence ---------------------------------------------------------

    private fun loadState(prefs: SharedPreferences) = EpochClockState(
        prefs.getLong(KEY_LAST_EPOCH, -1L),
        prefs.getLong(KEY_LAST_ROLL_WALL_EPOCH, -1L),
        prefs.getLong(KEY_LAST_ROLL_ELAPSED_MS, 0L),
        prefs.getString(KEY_BOOT_ID, "") ?: "",
        prefs.getLong(KEY_GENERATION, 1L),
        prefs.getLong(KEY_EPOCH_SECONDS, 900L),
    )

    private fun saveState(prefs: SharedPreferences, s: EpochClockState) {
        prefs.edit()
            .putLong(KEY_LAST_EPOCH, s.lastEpoch)
            .putLong(KEY_LAST_ROLL_WALL_EPOCH, s.tickWallEpoch)
            .putLong(KEY_LAST_ROLL_ELAPSED_MS, s.tickElapsedMs)
            .putString(KEY_BOOT_ID, s.bootId)
            .putLong(KEY_GENERATION, s.generation)
            .putLong(KEY_EPOCH_SECONDS, s.epochSeconds)
            .commit()
    }

    // ---- Legacy key file -----------------------------------------------------
    // Layout: 8-byte generation followed by the key; anything unreadable or of
    // the wrong size reads as absent.

    private fun readLegacyKey(file: File): Pair<Long, ByteArray>? {
        val raw = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (raw.size != KEY_FILE_SIZE) return null
        // ByteBuffer reads big-endian: bytes 0..7 are the generation, the remaining 32 of the 40
        // bytes are the key.
        val generation = ByteBuffer.wrap(raw, 0, Long.SIZE_BYTES).long
        return generation to raw.copyOfRange(Long.SIZE_BYTES, raw.size)
    }

    // ---- Recognition ---------------------------------------------------------

    /**
     * Maintain the vault for the last epoch, then rebuild the recognition
     * table from the persistent vault's lease holders. Runs on the table thread.
     */
    fun requestRecognitionRebuild() {
        tableThread.execute {
            runCatching {
                // Snapshot under the lock, then do the vault's disk maintenance outside it so
                // main-thread callers are not blocked.
                val (v, lastEpoch) = synchronized(this) {
                    vault to (clock?.state?.lastEpoch ?: -1L)
                }
                if (v != null && lastEpoch >= 0L) {
                    val changed = v.maintain(lastEpoch)
                    val info = v.windowInfo()
                    if (info != null) {
                        val (firstDay, lastDay, count) = info
                        // Logs the first window seen, then only when maintenance changed it.
                        if (changed || !windowLogged) {
                            windowLogged = true
                            Log.i(TAG, "${debug()}rotid_presence: event=window | generation=${v.generation()}" +
                                    " | firstDay=$firstDay | lastDay=$lastDay | count=$count | changed=$changed")
                        }
                    }
                }
                // Re-read after maintenance, which may have changed the holders.
                val (holders, epoch) = synchronized(this) {
                    // A non-persistent vault contributes no holders, leaving the table empty.
                    val list = vault?.takeIf { it.persistent }?.leaseHolders() ?: emptyList()
                    val e = clock?.state?.lastEpoch ?: -1L
                    recognition.rebuild(list, e, DiscoveryWallClock.nowMs())
                    list to e
                }
                if (BuildConfig.DEBUG && holders.isNotEmpty()) {
                    Log.i(TAG, "BENCHMARK rotid_presence: event=table | contacts=${holders.size}" +
                            " | entries=${recognition.size} | epoch=$epoch")
                }
            }
        }
    }

    internal fun seekWindow(contactPrefixHex: String): RelaySeekSelectors.Window? =
        recognition.seekWindow(contactPrefixHex)

    /**
     * Table hits for a rotating stream (role 1) or private-call (role 0)
     * offer; empty for anything else.
     */
    fun recognize(announcement: DiscoveryAnnouncement): List<RecognitionTable.Hit> {
        // Rotating offers only; window offers never match the table.
        if (!announcement.rotating || announcement.isWindowOffer) return emptyList()
        val role = when {
            announcement.isStreamOffer() -> 1
            announcement.isPrivateCallOffer() -> 0
            else -> return emptyList()
        }
        // A prefix hit for the other role is discarded.
        return recognition.lookup(announcement.nodeIdPrefix).filter { it.role == role }
    }

    private const val TAG = "BluetoothVideo"

    private const val PREFS = "rotating_discovery"

    // Added to the time until the next boundary so the check lands past it.
    private const val BOUNDARY_PAD_MS = 50L

    // SharedPreferences storage format of the engine state.
    private const val KEY_LAST_EPOCH = "lastEpoch"
    private const val KEY_LAST_ROLL_WALL_EPOCH = "tickWallEpoch"
    private const val KEY_LAST_ROLL_ELAPSED_MS = "tickElapsedMs"
    private const val KEY_BOOT_ID = "bootId"
    private const val KEY_GENERATION = "generation"
    private const val KEY_EPOCH_SECONDS = "epochSeconds"
    // Legacy single-key file, deleted once the vault has adopted it.
    private const val KEY_FILE = "rotating_discovery_presence_key"
    private const val VAULT_DIR = "identity-verification"
    private const val PRESENCE_FILE = "presence-leases.bin"
    private const val KEY_FILE_SIZE = 40
    private const val MAX_CHECK_MS = 60_000L
}
