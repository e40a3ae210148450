package com.example.bluetoothtest

import java.util.EnumMap
import java.util.EnumSet

/**
 * Debug-gated recorder of call-join stages. Within an attempt (opened by [begin], closed by [end])
 * each stage is marked at most once with its clock time and logged as it happens; [end] logs one
 * summary line ordered by time. All mutations are serialized through [Synchronized].
 */
class CallJoinTimeline(
    private val enabled: Boolean,
    private val clockMs: () -> Long,
    private val log: (String) -> Unit,
) {
    private var callId: String? = null
    private var startMs: Long = -1
    private var role: String = "unknown"
    private val marked = EnumSet.noneOf(CallJoinStage::class.java)
    private val markedAtMs = EnumMap<CallJoinStage, Long>(CallJoinStage::class.java)
    private val markedDetail = EnumMap<CallJoinStage, String>(CallJoinStage::class.java)

    /** Keys of every one-shot claimed during the current attempt (claimOnce), wiped by begin(). */
    private val onceKeys = HashSet<String>()
    private var tapAtMs: Long = -1
    private var tapSource: String = "user"

    /** Records the time and source of a tap; the next begin() consumes it. */
    @Synchronized
    fun noteTap(source: String = "user") {
        if (!enabled) return
        tapAtMs = clockMs()
        tapSource = source
    }

    /** Opens a new attempt window. Reads the pending tap: a caller whose tap is fresh (< [TAP_MAX_AGE_MS])
     * also logs the `tap` stage. */
    @Synchronized
    fun begin(role: String) {
        if (!enabled) return
        val now = clockMs()
        // The pending tap is consumed on every begin(), even when it is stale or the role is not
        // caller. A tap therefore starts at most one attempt.
        val freshTap = tapAtMs
        tapAtMs = -1
        startMs = now
        this.role = role
        // The call id is per attempt. callId() fills it in later, and it then appears on later
        // stage lines and in the summary.
        callId = null
        marked.clear()
        markedAtMs.clear()
        markedDetail.clear()
        onceKeys.clear()
        // `in 0 until` also rejects a tap stamped after now. For example, a tap at 10_000 and
        // begin at 12_500 logs tapToDialMs=2500 and sinceStartMs=-2500.
        if (role == "caller" && freshTap >= 0 && now - freshTap in 0 until TAP_MAX_AGE_MS) {
            // TAP counts as marked, so a later mark(TAP) returns false. It also usually sorts
            // first in the summary because its time predates startMs.
            marked += CallJoinStage.TAP
            markedAtMs[CallJoinStage.TAP] = freshTap
            // Negative sinceStartMs makes the tap→begin latency explicit: it happened before this window.
            log(
                "BENCHMARK call_join_stage: stage=${CallJoinStage.TAP.label} | role=$role | " +
                    "sinceStartMs=${freshTap - now} | atMs=$freshTap | tapToDialMs=${now - freshTap} | source=$tapSource",
            )
        }
    }

    /** True (and records the key) only the first time [key] is seen during the current attempt.
     * Always false while no attempt is open (startMs < 0). */
    @Synchronized
    fun claimOnce(key: String): Boolean = enabled && startMs >= 0 && onceKeys.add(key)

    @Synchronized
    fun callId(id: String?) {
        // A null id leaves any id already set in place.
        if (enabled && id != null) callId = id
    }

    /**
     * Returns true only on the first mark of [stage] in the open attempt, so the call site can log
     * exactly once. A stage marked outside an attempt window is ignored.
     */
    @Synchronized
    fun mark(
        stage: CallJoinStage,
        detail: String = "",
    ): Boolean {
        // marked.add runs last, so a disabled or closed timeline never records the stage. A
        // repeated stage keeps its first time.
        if (!enabled || startMs < 0 || !marked.add(stage)) return false
        val now = clockMs()
        markedAtMs[stage] = now
        // An empty detail stores nothing, so that stage gets no bracketed outcome in the summary.
        if (detail.isNotEmpty()) markedDetail[stage] = detail
        log(
            "BENCHMARK call_join_stage: stage=${stage.label} | role=$role | sinceStartMs=${now - startMs} | atMs=$now" +
                (callId?.let { " | callId=$it" } ?: "") +
                (if (detail.isEmpty()) "" else " | $detail"),
        )
        return true
    }

    /** Emits one summary line with every marked stage, ordered by timestamp, then closes the attempt
     * window (begin() reopens it). The summary keeps only the black/meanLuma/reached/by detail fields. */
    @Synchronized
    fun end() {
        // A second end(), or an attempt with no marks, logs nothing. startMs is reset regardless.
        if (enabled && startMs >= 0 && markedAtMs.isNotEmpty()) log(summaryLine())
        startMs = -1
    }

    private fun summaryLine(): String {
        // For example, the detail "black=false | meanLuma=42.1 | frames=3" summarises as
        // "[black=false;meanLuma=42.1]". Values are trimmed and frames is dropped.
        val stages =
            markedAtMs.entries.sortedBy { it.value }.joinToString(",") { (stage, at) ->
                val outcome =
                    markedDetail[stage]
                        ?.let { d ->
                            DETAIL_PAIR.findAll(d)
                                .map { it.groupValues[1] to it.groupValues[2].trim() }
                                .filter { it.first in SUMMARY_DETAIL_KEYS }
                                .joinToString(";") { "${it.first}=${it.second}" }
                        }.orEmpty()
                "${stage.label}@$at" + if (outcome.isEmpty()) "" else "[$outcome]"
            }
        return "BENCHMARK call_join_summary: role=$role | startMs=$startMs" +
            (callId?.let { " | callId=$it" } ?: "") +
            " | stages=$stages"
    }

    /** A stage's recorded clock time, or null if never marked. */
    @Synchronized
    fun atMs(stage: CallJoinStage): Long? = markedAtMs[stage]

    /** Has [stage] NOT been marked in the open window? False outside a window. */
    @Synchronized
    fun pending(stage: CallJoinStage): Boolean = enabled && startMs >= 0 && stage !in marked

    companion object {
        // A tap older than this is not logged as the start of the caller's attempt.
        const val TAP_MAX_AGE_MS = 15_000L
        private val SUMMARY_DETAIL_KEYS = setOf("black", "meanLuma", "reached", "by")
        /**
         * A value stops at | ; , [ or ], so it cannot run into the summary's own separators.
         */
        private val DETAIL_PAIR = Regex("""(\w+)=([^|;,\[\]]+)""")
    }
}
