/*
 * Keeps this phone's local reports as keys in one sealed records slot: reported people under
 * "person:" plus fingerprint hex, hidden stream routes under "route:" plus route key, all with
 * empty values. The slot is given a legacy reader that lifts the old plaintext sets from the
 * "bluetooth_video_settings" preferences and a cleaner that deletes them. Lookups go through
 * LocalReportPolicy and hide nothing while DebugTunables.localReporting is off, and the two
 * writers refuse to record while WipeGuard is active.
 */
package com.example.bluetoothtest

import android.content.Context

object LocalReporting {
    const val FILE = "reported-people.bin"

    /** An older plaintext report key, removed during cleanup. */
    private const val LEGACY_STREAMS = "reported_streams"

    private val lists = SealedRecordsSlot(
        FILE,
        null,
        // Migrates the plaintext report lists into the sealed records.
        legacy = { app -> plainLists(app) },
    )
    private const val PEOPLE = "reported_people"
    private const val ROUTES = "hidden_stream_routes"
    private const val PERSON = "person:"
    private const val ROUTE = "route:"

    /** The report keys the plain preferences file may still hold. */
    internal val PLAIN_KEYS = setOf(PEOPLE, ROUTES, LEGACY_STREAMS)

    private fun plainLists(app: Context) = object : LegacyPlain {
        override var cache = false
            private set

        // Each plaintext entry becomes a record with an empty value stamped with the current time,
        // so a person "ab12" becomes key "person:ab12". LEGACY_STREAMS entries are not read, only
        // removed by clean.
        override fun read(): Map<String, SealedRecords.Record> {
            val plain = app.getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            fun strings(key: String): Map<String, SealedRecords.Record> =
                plain.getStringSet(key, emptySet()).orEmpty()
                    .associateTo(linkedMapOf()) { it to SealedRecords.Record("", now) }
            return strings(PEOPLE).mapKeys { (k, _) -> PERSON + k } +
                strings(ROUTES).mapKeys { (k, _) -> ROUTE + k }
        }

        override fun clean() =
            PlainPreferences.removeKeys(app, "bluetooth_video_settings") { it in PLAIN_KEYS }
    }

    fun open(context: Context) {
        lists.get(context)
    }

    fun isLoaded(context: Context): Boolean = lists.get(context).isLoaded()

    fun whenLoaded(context: Context, action: () -> Unit) = lists.get(context).whenLoaded(action)

    /**
     * The prefix test runs on the original key, so "person:ab12" yields "ab12" and "route:x" is
     * dropped.
     */
    private fun people(context: Context) = lists.get(context).keys()
        .mapNotNull { it.removePrefix(PERSON).takeIf { x -> it.startsWith(PERSON) } }
        .toSet()

    private fun routes(context: Context) = lists.get(context).keys()
        .mapNotNull { it.removePrefix(ROUTE).takeIf { x -> it.startsWith(ROUTE) } }
        .toSet()

    /**
     * The identity matches when it is a prefix of a stored fingerprint, not only when it equals
     * one.
     */
    fun hidden(context: Context, identity: String): Boolean =
        DebugTunables.localReporting && LocalReportPolicy.hidden(identity, people(context))

    /** The reported-identity prefixes (first 12 characters). */
    fun prefixes(context: Context): Set<String> =
        if (!DebugTunables.localReporting) emptySet()
        else people(context).mapTo(mutableSetOf()) { it.take(12) }

    fun hiddenStream(context: Context, offer: DiscoveryAnnouncement, address: String?): Boolean =
        DebugTunables.localReporting && LocalReportPolicy.streamHidden(
            offer,
            address,
            routes(context),
            PersonPolicy::addressHidden,
        )

    /**
     * Records the authenticated route when there is one. Otherwise the address, if any, is hidden through
     * [PersonPolicy] and nothing is recorded.
     */
    @Synchronized
    fun hideStream(
        context: Context,
        offer: DiscoveryAnnouncement,
        address: String?,
        hopAuthenticated: Boolean,
    ): Boolean {
        // Returning false here records nothing during a wipe.
        if (WipeGuard.active) return false
        val key = LocalReportPolicy.keptRoute(offer, hopAuthenticated)
        // Without a kept route, which needs an authenticated hop and a non-rotating offer, the
        // address is hidden instead, and false is returned even then.
        return if (key != null) lists.get(context).put(ROUTE + key, "") else {
            if (address != null) PersonPolicy.hideAddress(address)
            false
        }
    }

    @Synchronized
    fun report(context: Context, fingerprint: IdentityFingerprint): Boolean {
        if (WipeGuard.active) return false
        // Blocking runs first, and the person key is stored only when the peer ends up blocked.
        return LocalReportPolicy.report(
            block = { BlockedPeople.block(context, fingerprint) },
            hide = { lists.get(context).put(PERSON + fingerprint.hex, "") },
        )
    }
}
