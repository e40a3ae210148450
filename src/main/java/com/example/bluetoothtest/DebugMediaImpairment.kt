/*
 * Wraps an outgoing media send callback so that eligible whole media units pass through a
 * MediaImpairmentPlan, which can delay or drop them, and logs each offer and its outcome as a JSON
 * row. startIfRequested reads, hashes and parses a config file and builds the instance. Producers
 * then call deliver for each unit and stay blocked until the plan decides. close marks the
 * instance closed and emits one FINAL summary once no delivery is still in flight. Calling threads
 * share a fair lock, which lets one eligible unit through the plan at a time, and they also share
 * the counters and the lifecycle monitor.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.readBytes
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal class DebugMediaImpairment private constructor(
    private val session: String,
    private val config: MediaImpairmentConfig,
    private val configSha256: String,
) : Closeable {
    /**
     * Joins the pid with a creation timestamp so rows from two instances in one process can be
     * told apart even when they share a session.
     */
    private val scope = "${Process.myPid()}-${System.nanoTime()}"
    private val plan = MediaImpairmentPlan(config)
    /**
     * Fair, so timed waiters get the lock roughly in arrival order. It is held across plan.offer,
     * await and send, so eligible units are released strictly one after another.
     */
    private val lock = ReentrantLock(true)
    private val closed = AtomicBoolean(false)
    private val sequence = AtomicLong()
    private val inFlight = AtomicLong()
    private val finalWritten = AtomicBoolean()
    private val offered = AtomicLong()
    private val bypassed = AtomicLong()
    private val sent = AtomicLong()
    private val dropped = AtomicLong()
    private val failures = AtomicLong()
    /**
     * Monitor shared by deliver's increment and by close. close either sees that a delivery has
     * registered, or that delivery sees closed set afterwards, so FINAL cannot be written under a
     * running delivery.
     */
    private val lifecycle = Any()
    private val finalRequested = AtomicBoolean()

    init {
        trace(
            "BEGIN",
            JSONObject()
                .put("schema", CONFIG_SCHEMA)
                .put("config_sha256", configSha256)
                .put("clock", "System.nanoTime")
                .put(
                    "position",
                    "outgoing-whole-media-before-encryption",
                )
                .put("producer_blocking", true)
                .put("radio_impairment", false),
        )
    }

    fun deliver(
        flags: Int,
        ptsUs: Long,
        bytes: ByteArray,
        send: (Int, Long, ByteArray) -> Unit,
    ) {
        val eligible = MediaImpairmentPlan.eligible(flags)
        synchronized(lifecycle) { inFlight.incrementAndGet() }
        val offeredNs = plan.offeredNow(flags)
        val seq = sequence.incrementAndGet()
        offered.incrementAndGet()
        trace("OFFER", packet(seq, flags, ptsUs, bytes.size, offeredNs)
            .put("eligible", eligible))
        var acquired = false
        var outcome: MediaImpairmentDecision? = null
        var decision = "DROP_CLOSED"
        var actualRelease: Long? = null
        var failure: Throwable? = null
        try {
            // Checked after inFlight is raised. A closed instance leaves the decision as
            // DROP_CLOSED, which is counted as a drop.
            if (!closed.get()) {
                if (!eligible) {
                    decision = "BYPASS"
                    actualRelease = System.nanoTime()
                    send(flags, ptsUs, bytes)
                    bypassed.incrementAndGet()
                } else {
                    // Time spent before reaching here counts against the wait. With maxWaitMs 50
                    // the deadline is offeredNs + 50,000,000. If that has already passed, tryLock
                    // is skipped and the unit is dropped.
                    val admissionDeadline = offeredNs + config.maxWaitMs * 1_000_000L
                    val remainingAdmission = admissionDeadline - System.nanoTime()
                    acquired =
                        remainingAdmission > 0L &&
                            lock.tryLock(remainingAdmission, TimeUnit.NANOSECONDS)
                    if (!acquired) {
                        decision = "DROP_ADMISSION"
                    } else {
                        outcome = plan.offer(flags, bytes.size, offeredNs)
                        decision =
                            plan.await(outcome!!, { closed.get() }, LockSupport::parkNanos)
                    }
                    if (decision == "SEND") {
                        actualRelease = System.nanoTime()
                        send(flags, ptsUs, bytes)
                        // Runs only if send returned without throwing, and passes the timestamp
                        // taken just before send.
                        plan.completedRelease(actualRelease)
                        sent.incrementAndGet()
                    }
                }
            }
        } catch (exception: InterruptedException) {
            // Restores the interrupt flag that the blocking call cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt()
            decision = "DROP_INTERRUPTED"
        } catch (thrown: Throwable) {
            decision = "SEND_FAILED"
            failures.incrementAndGet()
            failure = thrown
        }
        // Covers DROP_CLOSED, DROP_ADMISSION, DROP_INTERRUPTED and any DROP_ value returned by
        // await. BYPASS, SEND and SEND_FAILED are not counted here.
        if (decision.startsWith("DROP_")) dropped.incrementAndGet()
        val result = packet(seq, flags, ptsUs, bytes.size, offeredNs)
            .put("decision", decision)
            .put("planned_release_ns", outcome?.plannedReleaseNs ?: JSONObject.NULL)
            .put("actual_release_ns", actualRelease ?: JSONObject.NULL)
            .put("completed_ns", System.nanoTime())
            .put("phase", outcome?.phase ?: JSONObject.NULL)
            .put("phase_index", outcome?.phaseIndex ?: JSONObject.NULL)
            .put("plan_index", outcome?.planIndex ?: JSONObject.NULL)
            .put("media_index", outcome?.mediaIndex ?: JSONObject.NULL)
            .put("jitter_ms", outcome?.jitterMs ?: 0L)
            .put("plan_decision", outcome?.decision ?: JSONObject.NULL)
        trace("RESULT", result)
        // Unlocks only after RESULT is logged, so the next eligible unit's rows cannot precede
        // this one's outcome.
        if (acquired) lock.unlock()
        // If close came while units were in flight, the last one to finish writes FINAL.
        if (inFlight.decrementAndGet() == 0L && finalRequested.get()) writeFinal()
        failure?.let { throw it }
    }

    private fun packet(
        seq: Long,
        flags: Int,
        ptsUs: Long,
        size: Int,
        offeredNs: Long,
    ) = JSONObject()
        .put("sequence", seq)
        .put("pts_us", ptsUs)
        .put("flags", flags)
        .put("bytes", size)
        .put("offered_ns", offeredNs)

    private fun trace(kind: String, row: JSONObject) {
        row.put("kind", kind)
            .put("session", session)
            .put("scope", scope)
            .put("pid", Process.myPid())
            .put("clock", "System.nanoTime")
        Log.i("BluetoothVideo", "$LOG_PREFIX $row")
    }

    private fun writeFinal() {
        // close and the last finishing deliver can both reach this point, and the compare-and-set
        // lets only one of them emit the row.
        if (!finalWritten.compareAndSet(false, true)) return
        trace(
            "FINAL",
            JSONObject()
                .put("schema", CONFIG_SCHEMA)
                .put("config_sha256", configSha256)
                .put("origin_ns", plan.originNs ?: JSONObject.NULL)
                .put("closed_ns", System.nanoTime())
                .put("offered", offered.get())
                .put("sent", sent.get())
                .put("bypassed", bypassed.get())
                .put("dropped", dropped.get())
                .put("send_failed", failures.get())
                .put("in_flight", inFlight.get()),
        )
    }

    /**
     * Stops new and waiting units without requesting FINAL. Only close schedules the summary.
     */
    fun cancel() {
        synchronized(lifecycle) {
            closed.set(true)
        }
    }

    override fun close() {
        synchronized(lifecycle) {
            closed.set(true)
            finalRequested.set(true)
            if (inFlight.get() == 0L) writeFinal()
        }
    }

    internal companion object {
        const val CONFIG_SCHEMA = "benchmark-media-impairment-v1"
        const val LOG_PREFIX = "BENCHMARK impairment v1"
        private const val MAX_CONFIG_BYTES = 128L * 1024L

        fun startIfRequested(
            context: Context,
            session: String?,
            file: File?,
        ): DebugMediaImpairment? {
            // A null file means no impairment is wanted. Every other bad input fails through
            // require with IllegalArgumentException.
            if (file == null) return null
            require(!session.isNullOrBlank()) {
                "Impairment needs an exact benchmark session"
            }
            // Accepts 1 to 131,072 bytes, so an empty file is rejected.
            require(file.isFile && file.length() in 1..MAX_CONFIG_BYTES) {
                "Missing or excessive impairment config"
            }
            val bytes = file.readBytes()
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // Hashes the raw file bytes, not the parsed JSON, as two lowercase hex digits per
            // byte.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            return DebugMediaImpairment(
                session,
                MediaImpairmentConfig.fromMap(root.toMap()),
                digest,
            )
        }

        /**
         * Turns nested objects into maps recursively. In arrays only JSONObject items become maps,
         * and other items, including nested arrays, are kept as they are.
         */
        private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
            when (val value = get(it)) {
                is JSONObject -> value.toMap()
                is JSONArray -> (0 until value.length()).map { index ->
                    value.get(index).let { item ->
                        if (item is JSONObject) item.toMap() else item
                    }
                }
                JSONObject.NULL -> null
                else -> value
            }
        }
    }
}
