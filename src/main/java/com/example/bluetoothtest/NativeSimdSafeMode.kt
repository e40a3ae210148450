package com.example.bluetoothtest

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.system.Os
import java.io.File

/**
 * Crash-safe rollback for runtime CPU-feature (SIMD) dispatch in the native
 * encoder.
 *
 * Contract ([decide], [stateAfter] and [safeModeActive] are pure;
 * [prepare]/[markInit]/[markStable] are the store-touching entry points):
 * - [markInit] writes the marker; [markStable] clears it once init survived.
 * - On next launch a marker means the previous process may have crashed
 *   during init. Crash evidence is reason = CRASH_NATIVE, signal in
 *   {4 (SIGILL), 7 (SIGBUS), 11 (SIGSEGV)} and a timestamp within
 *   [CRASH_WINDOW_MS] after the marker. The decision is:
 *   - safe mode already active + crash evidenced again -> [Decision.EXONERATED]
 *     (leave safe mode).
 *   - safe mode already active, no fresh evidence -> [Decision.STAY_SAFE].
 *   - already exonerated -> [Decision.NORMAL].
 *   - not in safe mode + crash evidenced -> [Decision.ENTER_SAFE].
 *   - marker without exit facts -> [Decision.UNVERIFIABLE]: the marker is
 *     cleared but the state does not change.
 *   - otherwise -> [Decision.NORMAL].
 * - With the switch off or on a non-arm64 runtime the decision is
 *   [Decision.OFF].
 */
object NativeSimdSafeMode {

    const val ENV_MASK: String = "AOM_SIMD_CAPS_MASK"
    /** SIMD capability mask exported through [ENV_MASK] in safe mode. */
    const val CAPS_MASK: Int = 0x3

    /**
     * Linux signal numbers; platformExitFor passes ApplicationExitInfo status, which decide
     * compares against this set.
     */
    const val SIGILL: Int = 4
    const val SIGBUS: Int = 7
    const val SIGSEGV: Int = 11
    val CRASH_SIGNALS: Set<Int> = setOf(SIGILL, SIGBUS, SIGSEGV)
    /** Crash must be evidenced within this many ms after the init marker. */
    const val CRASH_WINDOW_MS: Long = 10_000L

    enum class Decision(val label: String) {
        OFF("off"),
        NORMAL("normal"),
        ENTER_SAFE("enter_safe"),
        STAY_SAFE("stay_safe"),
        EXONERATED("exonerated_leave_safe"),
        UNVERIFIABLE("unverifiable_no_exit_info"),
    }

    data class Marker(val startedAtMs: Long, val pid: Int)

    data class ExitFacts(val reason: Int, val signal: Int, val timestampMs: Long)

    data class State(val safe: Boolean = false, val exonerated: Boolean = false)

    /**
     * Pure decision step.
     *
     * @param exit crash evidence for the marker, or null when nothing is
     *   known. A null exit next to a marker reads as UNVERIFIABLE.
     */
    fun decide(
        switchOn: Boolean,
        arm64: Boolean,
        state: State,
        marker: Marker?,
        exit: ExitFacts?,
    ): Decision {
        if (!switchOn || !arm64) return Decision.OFF
        /**
         * The window is inclusive at both ends. With a marker at 5_000, a crash at 15_000 counts,
         * while 15_001 or 4_999 does not, so an exit before the marker never counts.
         */
        val crashedAtInit = marker != null && exit != null &&
            exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
            exit.signal in CRASH_SIGNALS &&
            exit.timestampMs - marker.startedAtMs in 0..CRASH_WINDOW_MS
        /**
         * Order matters. Safe state is checked before exonerated, and exonerated before fresh
         * evidence, so an exonerated state never re-enters safe mode through this function.
         */
        return when {
            state.safe && crashedAtInit -> Decision.EXONERATED
            state.safe -> Decision.STAY_SAFE
            state.exonerated -> Decision.NORMAL
            crashedAtInit -> Decision.ENTER_SAFE
            // Only a missing exit counts here; facts that fail the crash test fall through to
            // NORMAL.
            marker != null && exit == null -> Decision.UNVERIFIABLE
            else -> Decision.NORMAL
        }
    }

    /**
     * Pure state transition. ENTER_SAFE and STAY_SAFE persist `safe` and
     * drop `exonerated`; EXONERATED drops `safe` and sets `exonerated`. All
     * other decisions keep the state untouched.
     */
    fun stateAfter(decision: Decision, state: State): State = when (decision) {
        // STAY_SAFE yields the same state as stored, so prepare finds it equal and skips the
        // write.
        Decision.ENTER_SAFE, Decision.STAY_SAFE -> State(safe = true, exonerated = false)
        Decision.EXONERATED -> State(safe = false, exonerated = true)
        else -> state
    }

    fun safeModeActive(decision: Decision): Boolean =
        decision == Decision.ENTER_SAFE || decision == Decision.STAY_SAFE

    /**
     * Reads marker and state, decides, and persists the result. Every
     * decision other than OFF clears an existing marker; ENTER_SAFE/STAY_SAFE
     * additionally set the env mask for this process.
     */
    fun prepare(
        store: Store,
        switchOn: Boolean,
        arm64: Boolean,
        exitFor: (Marker) -> ExitFacts?,
        setEnv: (String, String) -> Unit = { name, value -> Os.setenv(name, value, true) },
    ): Decision {
        val marker = store.readMarker()
        val state = store.readState()
        // A throwing exitFor counts as no facts, which turns into UNVERIFIABLE rather than a
        // crash.
        val exit = marker?.let { runCatching { exitFor(it) }.getOrNull() }
        val decision = decide(switchOn, arm64, state, marker, exit)
        // Clearing here means each marker is judged once; under OFF it is kept for a later launch
        // with the switch on.
        if (marker != null && decision != Decision.OFF) store.clearMarker()
        val next = stateAfter(decision, state)
        // Data class equality avoids a file write when nothing changed.
        if (next != state) store.writeState(next)
        // The mask is set only in this process and never stored; each launch rebuilds it from the
        // decision. The value is "0x3" for CAPS_MASK 3.
        if (safeModeActive(decision)) {
            // Contained: a throwing env setter must never escape.
            runCatching { setEnv(ENV_MASK, "0x${CAPS_MASK.toString(16)}") }
        }
        return decision
    }

    fun markInit(store: Store, switchOn: Boolean, nowMs: Long, pid: Int) {
        // With the switch off no marker exists, so the next prepare has no crash to judge.
        if (switchOn) store.writeMarker(Marker(nowMs, pid))
    }

    /** Clears the marker: init survived. */
    fun markStable(store: Store) = store.clearMarker()

    /**
     * The masked flag comes from the caller and is logged as given, independent of the decision.
     */
    fun logLine(decision: Decision, state: State, masked: Boolean): String =
        "BENCHMARK native_simd_safe_mode: decision=${decision.label}" +
            " | safeMode=${safeModeActive(decision)}" +
            " | persistedSafe=${state.safe}" +
            " | exonerated=${state.exonerated}" +
            " | maskEnv=${if (masked) "AOM_SIMD_CAPS_MASK=0x${CAPS_MASK.toString(16)}" else "unset"}"

    interface Store {
        fun readMarker(): Marker?
        fun writeMarker(marker: Marker)
        fun clearMarker()
        fun readState(): State
        fun writeState(state: State)
    }

    /** Marker + state files in the given directory (survive process death). */
    class FileStore(private val dir: File) : Store {
        private val markerFile: File get() = File(dir, "native_simd_probe.txt")
        private val stateFile: File get() = File(dir, "native_simd_state.txt")

        /**
         * The format is "startedAtMs,pid", e.g. "5000,1234". A missing file, bad number or missing
         * field gives null, read as no marker.
         */
        override fun readMarker(): Marker? = runCatching {
            markerFile.readText().trim().split(',').let {
                Marker(it[0].toLong(), it[1].toInt())
            }
        }.getOrNull()

        override fun writeMarker(marker: Marker) {
            runCatching { markerFile.writeText("${marker.startedAtMs},${marker.pid}") }
        }

        /**
         * Failures are ignored; a marker that stays is judged again on the next launch.
         */
        override fun clearMarker() {
            runCatching { markerFile.delete() }
        }

        /**
         * Substring match. A missing or unreadable file yields State(), neither safe nor
         * exonerated.
         */
        override fun readState(): State = runCatching {
            val text = stateFile.readText()
            State(safe = text.contains("safe=1"), exonerated = text.contains("exonerated=1"))
        }.getOrDefault(State())

        override fun writeState(state: State) {
            runCatching {
                stateFile.writeText(
                    "safe=${if (state.safe) 1 else 0}\n" +
                        "exonerated=${if (state.exonerated) 1 else 0}\n",
                )
            }
        }
    }

    /**
     * Best-effort OS facts for the marker. API 30+ only; below that, or when
     * nothing is recorded, the result is null.
     */
    fun platformExitFor(context: Context, marker: Marker): ExitFacts? {
        // getHistoricalProcessExitReasons exists from API 30 on.
        if (Build.VERSION.SDK_INT < 30) return null
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        // Only the newest record for the marker's pid is taken.
        val info = am.getHistoricalProcessExitReasons(context.packageName, marker.pid, 1)
            .firstOrNull() ?: return null
        return ExitFacts(info.reason, info.status, info.timestamp)
    }
}
