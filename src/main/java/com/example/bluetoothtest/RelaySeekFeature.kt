package com.example.bluetoothtest

/**
 * **Relayed seek** switches: on-demand mode, scan/connect timings, hop and fanout limits, order,
 * budget scale and backoff.
 *
 * [active] and [tablesOff] are gated on [RelayedCallsFeature.enabled]. The values are set by
 * [apply] and only take non-default values on a benchmark launch.
 */
object RelaySeekFeature {

    @Volatile var onDemand: Boolean = false

    /** Keeps tables on alongside on-demand seek; see [tablesOff]. */
    @Volatile var keepTables: Boolean = false

    /** Scan duration in ms (1..6 s on a benchmark launch, default 3 s). */
    @Volatile var scanMs: Long = 3_000

    /** Number of first hops (1..3). */
    @Volatile var firstHops: Int = 3

    /** Fanout (1..2). */
    @Volatile var fanout: Int = 2

    /** Measurement mode of the reverse order: `far` instead of `strong`. */
    @Volatile var farFirst: Boolean = false

    /** Connect wait in ms (1..10 s on a benchmark launch, default 4 s). */
    @Volatile var connectMs: Long = 4_000

    /** Scale for the budget (1..20). */
    @Volatile var budgetScale: Int = 1

    /**
     * Read as the default of backoffMs, so setting this makes every backoff query return 0.
     */
    @Volatile var noBackoff: Boolean = false

    /**
     * keepTables alone is enough to count as active, even with onDemand off.
     */
    fun active(): Boolean = RelayedCallsFeature.enabled && (onDemand || keepTables)

    /** True when on-demand seek is on without keeping tables. */
    fun tablesOff(): Boolean = RelayedCallsFeature.enabled && onDemand && !keepTables

    /**
     * The helper side additionally requires pseudonyms to be off. callerScope does not look at
     * pseudonyms.
     */
    fun helperScope(rotatingIds: Boolean, bmh3: Boolean, pseudonyms: Boolean): Boolean =
        rotatingIds && bmh3 && !pseudonyms

    fun callerScope(rotatingIds: Boolean, bmh3: Boolean): Boolean =
        rotatingIds && bmh3

    fun apply(
        benchmarkLaunch: Boolean,
        bool: (String, Boolean) -> Boolean,
        int: (String, Int) -> Int,
        string: (String) -> String?,
    ) {
        // When this is not a benchmark launch, every switch falls back to its default. A call to
        // apply therefore always resets all values.
        fun gated(key: String, default: Boolean) = benchmarkLaunch && bool(key, default)
        fun gatedInt(key: String) = if (benchmarkLaunch) int(key, 0) else 0
        fun gatedString(key: String) = if (benchmarkLaunch) string(key) else null

        onDemand = gated(EXTRA_ON_DEMAND, false)
        keepTables = gated(EXTRA_KEEP_TABLES, false)
        // Out-of-range values fall back to the default instead of being clamped. For example, 7000
        // gives 3000, and 0 (no extra) gives 3000.
        scanMs = gatedInt(EXTRA_SCAN_MS).toLong().takeIf { it in 1_000..6_000 } ?: 3_000
        firstHops = gatedInt(EXTRA_FIRST_HOPS).takeIf { it in 1..3 } ?: 3
        fanout = gatedInt(EXTRA_FANOUT).takeIf { it in 1..2 } ?: 2
        // Only the exact string "far" selects far-first. Null or any other value means strong.
        farFirst = gatedString(EXTRA_ORDER) == "far"
        connectMs = gatedInt(EXTRA_CONNECT_MS).toLong().takeIf { it in 1_000..10_000 } ?: 4_000
        budgetScale = gatedInt(EXTRA_BUDGET_SCALE).takeIf { it in 1..20 } ?: 1
        noBackoff = gated(EXTRA_NO_BACKOFF, false)
    }

    fun line(): String = "relayed_seek_config: on_demand=$onDemand | keep_tables=$keepTables" +
        " | scan_ms=$scanMs | first_hops=$firstHops | fanout=$fanout" +
        " | order=${if (farFirst) "far" else "strong"} | connect_ms=$connectMs" +
        " | budget_scale=$budgetScale | no_backoff=$noBackoff"

    const val EXTRA_ON_DEMAND = "test_relayed_on_demand"
    const val EXTRA_KEEP_TABLES = "test_relayed_on_demand_keep_tables"
    const val EXTRA_SCAN_MS = "test_relayed_seek_scan_ms"
    const val EXTRA_FIRST_HOPS = "test_relayed_seek_first_hops"
    const val EXTRA_FANOUT = "test_relayed_seek_fanout"
    const val EXTRA_ORDER = "test_relayed_seek_order"
    const val EXTRA_CONNECT_MS = "test_relayed_seek_connect_ms"
    const val EXTRA_BUDGET_SCALE = "test_relayed_seek_budget_scale"
    const val EXTRA_NO_BACKOFF = "test_relayed_seek_no_backoff"
}
