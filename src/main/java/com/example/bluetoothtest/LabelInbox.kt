package com.example.bluetoothtest

import android.util.Log
import java.io.IOException

/**
 * The per-contact store for arrived labels. It is kept in memory only, not persisted.
 * All access is serialised on `this`.
 */
class LabelInbox(private val nowMs: () -> Long = System::currentTimeMillis) {

    private val accepted = LinkedHashMap<LabelKind, SignedLabel>()

    // Rate limit over a sliding minute, plus a minimum gap between accepted containers.
    private val arrivals = ArrayDeque<Long>()

    fun text(kind: LabelKind): String? = synchronized(this) { accepted[kind]?.text }

    /** The verified labels as copies of their signed encodings. */
    fun verifiedEncoded(): List<ByteArray> = synchronized(this) {
        // These are copies, so callers cannot change the stored encodings.
        accepted.values.map { it.encoded.copyOf() }
    }

    /**
     * Takes one LABELS container off the wire: parse, verify, keep it if it is newer than what we
     * hold. Returns the kinds that changed so the caller refreshes the right views.
     *
     * Any single bad label is logged and skipped.
     */
    fun accept(
        payload: ByteArray,
        expectedSigner: NodeId,
        expectedBinding: LabelBinding,
        context: String,
    ): Set<LabelKind> = synchronized(this) {
        // The slot is recorded before the container is parsed, so a container that fails to decode
        // still counts toward the gap and the per-minute limit.
        val now = nowMs()
        val rate = RATE_WINDOW_MS
        // Only entries more than 60,000 ms old are dropped; one exactly 60,000 ms old still
        // counts.
        while (arrivals.isNotEmpty() && now - arrivals.first() > rate) {
            arrivals.removeFirst()
        }
        // A refused container is never added to arrivals, so a burst of refusals does not push the
        // window forward.
        if (arrivals.isNotEmpty() && now - arrivals.last() < MIN_ACCEPT_GAP_MS) {
            logRejected(context, null, "rate")
            return@synchronized emptySet()
        }
        // With the 2,000 ms gap, at most 8 containers are counted in any 60,000 ms window.
        if (arrivals.size >= MAX_LABELS_PER_MINUTE) {
            logRejected(context, null, "rate")
            return@synchronized emptySet()
        }
        arrivals.addLast(now)

        val encodings = try {
            SignedLabelCodec.decodeContainer(payload)
        } catch (error: LabelRejected) {
            logRejected(context, null, error.reason)
            return@synchronized emptySet()
        }

        val changed = mutableSetOf<LabelKind>()
        for (encoded in encodings) {
            val label = try {
                SignedLabelCodec.decode(encoded)
            } catch (error: LabelRejected) {
                logRejected(context, null, error.reason)
                continue
            } catch (error: IOException) {
                logRejected(context, null, "truncated")
                continue
            } catch (error: Exception) {
                logRejected(context, null, "malformed")
                continue
            }
            // A label of unknown kind is skipped without a log line.
            val kind = label.kind ?: continue
            val verified = try {
                SignedLabelCodec.verify(label, expectedSigner, expectedBinding)
            } catch (error: LabelRejected) {
                logRejected(context, kind, error.reason)
                continue
            } catch (error: Exception) {
                logRejected(context, kind, "invalid")
                continue
            }
            // The store is keyed by the kind that verify returns, so at most one label is kept per
            // kind.
            val current = accepted[verified]
            // A re-delivered label carries the same sequence and must not count as news.
            if (current != null && label.sequence <= current.sequence) continue
            accepted[verified] = label
            changed += verified
        }
        changed
    }

    private fun logRejected(context: String, kind: LabelKind?, reason: String) {
        // A logging failure never escapes accept.
        runCatching {
            val name = kind?.name?.lowercase() ?: "-"
            // The label text is left out of the log; the kind is enough.
            Log.w(TAG, "SECURITY LABEL REJECTED kind=$name reason=$reason context=$context")
        }
    }

    private companion object {
        const val TAG = "BluetoothVideo"
        const val MAX_LABELS_PER_MINUTE = 8
        const val MIN_ACCEPT_GAP_MS = 2_000L
        const val RATE_WINDOW_MS = 60_000L
    }
}
