package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log
import java.util.IdentityHashMap

/**
 * Tracks live GATT clients, servers and scanners against the app-wide registration pool and
 * reports them in one summary line.
 */
class GattResourceRegistry(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {
    enum class Kind { CLIENT, SERVER, SCANNER }

    /** A live incarnation handle. `id` is monotonic and never reused. */
    data class Handle(val id: Long, val owner: String, val kind: Kind, val peer: String?, val openedAtMs: Long)

    data class Snapshot(
        val clients: Int,
        val servers: Int,
        val scanners: Int,
        val byOwner: Map<String, Int>,
        val opened: Long,
        val closed: Long
    ) {
        val registrations: Int get() = clients + servers + scanners
        /** opened - closed is only an ownership counter. */
        val outstanding: Long get() = opened - closed
    }

    private var nextId = 1L
    // Insertion order keeps older() and the idle scans in open order.
    private val live = LinkedHashMap<Long, Handle>()
    // Keyed by reference, so two distinct objects that are equal still get separate handles.
    private val byObject = IdentityHashMap<Any, Long>()
    private val activeIds = HashSet<Long>()
    private val closingIds = HashSet<Long>()
    private val closers = HashMap<Long, () -> Unit>()
    private val serverLinkPeers = HashSet<String>()
    private var opened = 0L
    private var closed = 0L

    @Synchronized
    fun register(owner: String, kind: Kind, peer: String? = null): Handle {
        val handle = Handle(nextId++, owner, kind, peer, clock())
        live[handle.id] = handle
        opened++
        return handle
    }

    /**
     * Registers the concrete platform object once; a later call for the same object returns its
     * live handle instead of opening a new one.
     */
    @Synchronized
    fun registerObject(
        resource: Any,
        owner: String,
        kind: Kind,
        peer: String? = null,
        closer: (() -> Unit)? = null
    ): Handle {
        // A mapping whose handle was already released falls through, and the object gets a fresh
        // handle that replaces the stale id.
        byObject[resource]?.let { id -> live[id]?.let { return it } }
        return register(owner, kind, peer).also { handle ->
            byObject[resource] = handle.id
            closer?.let { closers[handle.id] = it }
        }
    }

    fun setActive(resource: Any, active: Boolean) {
        synchronized(this) {
            // Objects that were never registered are ignored.
            val id = byObject[resource] ?: return
            if (active) activeIds.add(id) else activeIds.remove(id)
        }
    }

    /** Marks an object whose owner is deliberately closing it. */
    @Synchronized
    fun markClosing(resource: Any) {
        byObject[resource]?.let(closingIds::add)
    }

    @Synchronized
    fun needsStaleCleanup(resource: Any): Boolean {
        val id = byObject[resource] ?: return false
        // An object that its owner marked as closing is not reported as needing cleanup.
        return id in live && id !in closingIds
    }

    /** True while the handle registered for the object is still live. */
    @Synchronized
    fun isLive(resource: Any): Boolean = byObject[resource]?.let(live::containsKey) == true

    /**
     * Invokes the closer of every inactive handle older than [olderThanMs], then removes it from the
     * ledger. Returns how many handles were closed.
     */
    fun closeIdle(olderThanMs: Long): Int {
        // Candidates are gathered under the lock, but closers run outside it, so a slow or
        // blocking platform close never holds up other registry calls.
        val victims = synchronized(this) {
            val now = clock()
            // The age test is strict: opened at 1000, now 6000, olderThanMs 5000 gives 5000, which
            // is not over the limit, so the handle is kept. Handles without a closer are never
            // picked.
            live.values.filter {
                it.id !in activeIds && now - it.openedAtMs > olderThanMs && it.id in closers
            }.map { it to closers.getValue(it.id) }
        }
        var count = 0
        for ((handle, closer) in victims) {
            // A throwing closer is swallowed, and the handle is still dropped from the ledger
            // below.
            runCatching(closer)
            // If the closer already released this handle itself, the remove finds nothing, so
            // neither closed nor the return count is bumped twice.
            synchronized(this) { if (live.remove(handle.id) != null) { closed++; count++ } }
            synchronized(this) { byObject.entries.removeAll { it.value == handle.id }; activeIds -= handle.id; closingIds -= handle.id; closers.remove(handle.id) }
        }
        return count
    }

    /** Counts inactive handles older than [olderThanMs] that have a closer. */
    @Synchronized
    fun idleClosable(olderThanMs: Long): Int {
        val now = clock()
        return live.values.count { it.id !in activeIds && now - it.openedAtMs > olderThanMs && it.id in closers }
    }

    /** Returns true only on the first close transition. */
    @Synchronized
    fun release(handle: Handle): Boolean {
        // A second release of the same handle returns false and leaves closed unchanged.
        if (live.remove(handle.id) == null) return false
        byObject.entries.removeAll { it.value == handle.id }
        activeIds -= handle.id; closingIds -= handle.id; closers.remove(handle.id)
        closed++
        return true
    }

    /** Removes the entry registered for the object; returns its handle if it was still live. */
    @Synchronized
    fun releaseObject(resource: Any): Handle? {
        // The side sets are cleared even when the handle is no longer live, but closed counts only
        // a live removal.
        val id = byObject.remove(resource) ?: return null
        activeIds -= id; closingIds -= id; closers.remove(id)
        val handle = live.remove(id) ?: return null
        closed++
        return handle
    }

    /** Records a peer that has a server-side link. */
    @Synchronized
    fun noteServerLink(peer: String?) {
        peer?.let(serverLinkPeers::add)
    }

    @Synchronized
    fun dropServerLink(peer: String?) {
        peer?.let(serverLinkPeers::remove)
    }

    /**
     * Warning codes for a dial to [peer]: a live client to the same remote already exists, or a
     * server link from it already exists.
     */
    @Synchronized
    fun dialWarnings(peer: String?): List<String> {
        // A dial with no peer never warns.
        if (peer == null) return emptyList()
        return listOfNotNull(
            "second_client_to_same_remote".takeIf { liveClientsFor(peer) > 0 },
            "crossed_connection_server_link_exists".takeIf { peer in serverLinkPeers }
        )
    }

    @Synchronized fun count(kind: Kind? = null): Int = live.values.count { kind == null || it.kind == kind }

    @Synchronized fun countByOwner(owner: String, kind: Kind? = null): Int =
        live.values.count { it.owner == owner && (kind == null || it.kind == kind) }

    @Synchronized
    fun liveClientsFor(peer: String?): Int {
        if (peer == null) return 0
        return live.values.count { it.kind == Kind.CLIENT && it.peer == peer }
    }

    @Synchronized
    fun older(olderThanMs: Long): List<Handle> {
        val now = clock(); return live.values.filter { now - it.openedAtMs > olderThanMs }
    }

    @Synchronized
    fun snapshot(): Snapshot = Snapshot(
        clients = count(Kind.CLIENT),
        servers = count(Kind.SERVER),
        scanners = count(Kind.SCANNER),
        byOwner = live.values.groupBy { it.owner }.mapValues { it.value.size },
        opened = opened,
        closed = closed
    )

    fun line(event: String): String {
        val s = snapshot()
        return "BENCHMARK gatt_resources: event=$event" +
            " | clients=${s.clients}" +
            " | servers=${s.servers}" +
            " | scanners=${s.scanners}" +
            " | registrations=${s.registrations}/$APP_POOL" +
            " | opened=${s.opened}" +
            " | closed=${s.closed}" +
            " | byOwner=" + s.byOwner.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" }.ifEmpty { "none" }
    }

    @Synchronized
    fun clearForTest() {
        // nextId is not reset, so ids stay unique across clears.
        live.clear(); byObject.clear(); activeIds.clear(); serverLinkPeers.clear(); closingIds.clear(); closers.clear(); opened = 0; closed = 0
    }

    companion object {
        const val APP_POOL = 30
        /** GATT_NO_RESOURCES. */
        const val STATUS_NO_RESOURCES = 128
        const val STATUS_REGISTRATION_EXHAUSTED = 257

        val shared = GattResourceRegistry()

        /**
         * Every other status maps to NONE.
         */
        fun classifyStatus(status: Int): PoolVerdict = when (status) {
            STATUS_NO_RESOURCES -> PoolVerdict.CLIENT_POOL_EXHAUSTED
            STATUS_REGISTRATION_EXHAUSTED -> PoolVerdict.REGISTRATION_EXHAUSTED
            else -> PoolVerdict.NONE
        }

        /** Best-effort diagnostic logging that never throws; a failing Log call just drops the message. */
        fun logQuietly(message: String) { try { Log.i("BluetoothVideo", message) } catch (_: RuntimeException) { } }
    }
}
