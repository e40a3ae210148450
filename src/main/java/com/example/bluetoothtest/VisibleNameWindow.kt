package com.example.bluetoothtest

/**
 * Visible by name: a timed window during which a normalized name is exposed, ending after
 * [DURATION_MS] or on stop.
 *
 * The name string lives only in memory. The current window is read and written under one lock.
 */
class VisibleNameWindow(
    private val elapsedMs: () -> Long,
    private val wallMs: () -> Long,
) {
    private var current: String? = null
    private var startedElapsed = Long.MIN_VALUE

    /** The exact name advertised right now; null when inactive or expired (the lazy gate). */
    @Synchronized
    fun name(): String? = if (active()) current else null

    @Synchronized
    fun active(): Boolean {
        val name = current ?: return false
        // Expiry is lazy. The first check past the duration drops the name, and later calls return
        // early.
        if (elapsedMs() - startedElapsed >= DURATION_MS) {
            current = null
            return false
        }
        // An empty normalized name counts as inactive.
        return name.isNotEmpty()
    }

    @Synchronized
    fun hash(): ByteArray? = name()?.let(NamePageCodec::nameHash)

    enum class Result {
        STARTED,
        NAME_INVALID,
        NAME_TOO_LONG_FOR_PAGES,
        NAME_HASH_ZERO,

        /** The name equals the call name and was not explicitly confirmed. */
        NAME_SAME_AS_CALL_NAME_UNCONFIRMED,
    }

    @Synchronized
    fun start(
        rawName: String,
        callName: String?,
        confirmedSameAsCallName: Boolean,
    ): Result {
        // Any exception from normalization becomes NAME_INVALID.
        val name = runCatching { LabelText.normalize(LabelKind.PERSON_NAME, rawName) }.getOrNull()
            ?: return Result.NAME_INVALID
        if (!NamePageCodec.fits(name)) return Result.NAME_TOO_LONG_FOR_PAGES
        // A name whose hash maps to token zero is refused.
        if (NamePageCodec.hashToToken(NamePageCodec.nameHash(name)) == 0) return Result.NAME_HASH_ZERO
        // The normalized name is compared with callName exactly as passed.
        if (callName != null && name == callName && !confirmedSameAsCallName) {
            return Result.NAME_SAME_AS_CALL_NAME_UNCONFIRMED
        }
        // Every refusal returns before this point, so a refused start leaves any running window
        // untouched.
        current = name
        // Starting again restarts the full duration.
        startedElapsed = elapsedMs()
        return Result.STARTED
    }

    /**
     * Started at elapsed 100 000, now at 160 000, wall 5 000 000 gives 5 540 000. Once past expiry
     * it clamps to the current wall time.
     */
    val endsAtWallMs: Long @Synchronized get() = wallMs() + (DURATION_MS - (elapsedMs() - startedElapsed)).coerceAtLeast(0)

    @Synchronized
    fun stop() {
        current = null
    }

    companion object {
        /**
         * Ten minutes.
         */
        const val DURATION_MS = 600_000L
    }
}
