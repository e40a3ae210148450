package com.example.bluetoothtest

import android.os.SystemClock
import java.util.Locale

/**
 * Per-link GATT operation stage watchdogs with an injectable clock, plus the
 * bounded link-silence recovery ladder. Callers feed [begin] / [complete] and
 * poll [check] for a verdict.
 */
class LinkSilence(private val clock: () -> Long = SystemClock::elapsedRealtime) {

    /** A point-to-point GATT operation whose callback the watchdog expects. */
    enum class Stage(val label: String, val limitMs: Long) {
        MTU("mtu", MTU_LIMIT_MS),
        DISCOVERY("discovery", DISCOVERY_LIMIT_MS),
        SUBSCRIBE("subscribe", SUBSCRIBE_LIMIT_MS),
        PSM_READ("psm_read", PSM_READ_LIMIT_MS),
        FIRST_NOTIFICATION("first_notification", FIRST_NOTIFICATION_LIMIT_MS)
    }

    enum class Kind(val label: String) {
        /** No ATT response at all on the link since the first request. */
        REMOTE_GATT_FULL("remote_gatt_full"),
        /** ATT traffic observed on the link, but this stage's callback never arrived. */
        STAGE_HANG("stage_hang"),
        /** Waiting for the first notification ran past its limit. */
        NOTIFICATION_SILENT("notification_silent")
    }

    /** Steps of the fixed three-step recovery plan. */
    enum class RecoveryStep(val label: String) {
        CLOSE_AND_RECONNECT("close_wait_reconnect"),
        RECONNECT_WITHOUT_2M("reconnect_without_2m"),
        /** Both reconnect steps failed — only report. */
        REPORT("report")
    }

    data class Verdict(
        val kind: Kind,
        val stage: Stage,
        val waitedMs: Long,
        val connectedForMs: Long
    ) {
        fun describe(): String =
            "kind=${kind.label} | stage=${stage.label} | waitedMs=$waitedMs | connectedForMs=$connectedForMs"
    }

    private var connectedAtMs = NOT_SET
    private var firstAttRequestAtMs = NOT_SET
    private var attResponses = 0
    private var remoteFullReported = false
    /**
     * Insertion order is kept, so the remote-full verdict names the earliest pending stage;
     * restarting a stage updates its time but not its position.
     */
    private val started = LinkedHashMap<Stage, Long>()
    /**
     * Stages already reported stay silent until reset(), even if begun again.
     */
    private val reported = HashSet<Stage>()

    @Synchronized
    fun onConnected() {
        // Only stamps the connect time; pending stages and counters are cleared by reset(), not
        // here.
        connectedAtMs = clock()
    }

    @Synchronized
    fun reset() {
        connectedAtMs = NOT_SET
        firstAttRequestAtMs = NOT_SET
        attResponses = 0
        started.clear()
        reported.clear()
        remoteFullReported = false
    }

    @Synchronized
    fun begin(stage: Stage) {
        val now = clock()
        // Beginning a stage again restarts its timer.
        started[stage] = now
        // The first stage that expects an ATT response starts the remote-full clock.
        if (stage != Stage.FIRST_NOTIFICATION && firstAttRequestAtMs == NOT_SET) {
            firstAttRequestAtMs = now
        }
    }

    @Synchronized
    fun complete(stage: Stage) {
        started.remove(stage)
        // Any completion counts as an ATT response, FIRST_NOTIFICATION included, and even without
        // a matching begin().
        attResponses++
    }

    /**
     * Evaluates the stage deadlines against the clock. Reports at most one
     * verdict per stage until [reset], so callers tear the link down without
     * re-firing.
     */
    @Synchronized
    fun check(remoteFullAfterMs: Long = REMOTE_FULL_AFTER_MS): Verdict? {
        val nowMs = clock()
        val connectedForMs = if (connectedAtMs == NOT_SET) 0L else nowMs - connectedAtMs
        // Before onConnected() no verdict is ever produced, however long stages have waited.
        if (connectedAtMs == NOT_SET) return null
        // No ATT response at all since the first request: the remote stack is treated as full.
        if (!remoteFullReported && attResponses == 0 && firstAttRequestAtMs != NOT_SET &&
            nowMs - firstAttRequestAtMs >= remoteFullAfterMs
        ) {
            // Remote-full is reported at most once per reset().
            remoteFullReported = true
            return Verdict(
                Kind.REMOTE_GATT_FULL,
                started.keys.firstOrNull() ?: Stage.MTU,
                nowMs - firstAttRequestAtMs,
                connectedForMs
            )
        }
        for ((stage, startedAt) in started) {
            if (stage in reported) continue
            val waitedMs = nowMs - startedAt
            // Example: MTU begun at 1_000 and checked at 4_000 waits 3_000, which reaches the
            // 3_000 limit and fires.
            if (waitedMs < stage.limitMs) continue
            // Marked before the kind is decided, so a stage skipped by `continue` below never
            // reports later.
            reported.add(stage)
            val kind = when {
                stage == Stage.FIRST_NOTIFICATION -> Kind.NOTIFICATION_SILENT
                attResponses > 0 -> Kind.STAGE_HANG
                // A stage timing out before any response is reported as remote-full; once
                // remote-full was already reported, it yields nothing.
                !remoteFullReported -> Kind.REMOTE_GATT_FULL
                else -> continue
            }
            return Verdict(kind, stage, waitedMs, connectedForMs)
        }
        return null
    }

    companion object {
        /**
         * Long.MIN_VALUE never equals an elapsedRealtime reading, so it marks "not yet stamped".
         */
        private const val NOT_SET = Long.MIN_VALUE

        const val MTU_LIMIT_MS = 3_000L
        const val DISCOVERY_LIMIT_MS = 10_000L
        const val SUBSCRIBE_LIMIT_MS = 5_000L
        const val PSM_READ_LIMIT_MS = 5_000L
        const val REMOTE_FULL_AFTER_MS = 2_000L
        const val FIRST_NOTIFICATION_LIMIT_MS = 5_000L

        /** Maps the number of earlier failures for a peer to the next recovery step. */
        fun recoveryStep(failuresForPeer: Int): RecoveryStep = when {
            // Zero or negative failure counts start at the first step.
            failuresForPeer <= 0 -> RecoveryStep.CLOSE_AND_RECONNECT
            failuresForPeer == 1 -> RecoveryStep.RECONNECT_WITHOUT_2M
            else -> RecoveryStep.REPORT
        }

        /** Expected supervision timeout after a connection priority change, by SDK level. */
        fun prioritySupervisionMs(sdk: Int): Long =
            if (sdk in 26..28) 20_000L else 5_000L

        /** True when a status 8 disconnect came about one priority supervision timeout after silence. */
        fun status8MatchesPrioritySupervision(status: Int, silentMs: Long, sdk: Int): Boolean =
            status == 8 && kotlin.math.abs(silentMs - prioritySupervisionMs(sdk)) <= 500L

        /** Statuses after which the link needs a full teardown. */
        fun needsFullTeardown(status: Int): Boolean = status == 129 || status == 133 || status == 8

        /** Delay between close and redial; a positive [override] wins. */
        fun settleDelayMs(sdk: Int, bonded: Boolean, override: Int): Long = when {
            // Zero or negative overrides fall through to the defaults.
            override > 0 -> override.toLong()
            // Only bonded peers on SDK 35 and above get the longer settle.
            bonded && sdk >= 35 -> SETTLE_BONDED_ANDROID15_MS
            else -> SETTLE_UNBONDED_MS
        }

        const val SETTLE_UNBONDED_MS = 300L
        const val SETTLE_BONDED_ANDROID15_MS = 1_000L

        fun fingerprint(traits: DeviceTraits): String {
            // An empty patch string prints as "?" so the field is never blank.
            val patch = traits.securityPatch.ifEmpty { "?" }
            // Locale.ROOT keeps the lowercased manufacturer identical whatever the device locale.
            return "sdk=${traits.sdkInt} | patch=$patch | manufacturer=${traits.manufacturer.lowercase(Locale.ROOT)}" +
                " | soc=${traits.socFamily.name} | skin=${traits.oemSkin.name}"
        }

        /** Single BENCHMARK log line for a verdict. */
        fun logLine(
            verdict: Verdict,
            link: String,
            peerTail: String?,
            status: Int?,
            fingerprint: String,
            sdk: Int = 0
        ): String {
            // A null status is never treated as needing teardown.
            val fullTeardown = status?.let { needsFullTeardown(it) } ?: false
            // With the default sdk of 0, prioritySupervisionMs prints 5000.
            return "BENCHMARK gatt_link_silence: link=$link | peer=...${peerTail ?: "?"} | ${verdict.describe()}" +
                " | lastStatus=${status ?: "-"} | fullTeardown=$fullTeardown" +
                " | prioritySupervisionMs=${prioritySupervisionMs(sdk)} | $fingerprint"
        }
    }
}
