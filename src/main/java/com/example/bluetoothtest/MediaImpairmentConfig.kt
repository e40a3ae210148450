/*
 * Validates a media impairment schedule built from a parsed key-value map. fromMap rejects missing
 * or extra keys and a wrong schema tag, then turns each phase entry into a MediaImpairmentPhase,
 * which checks its own fields. The constructor then checks the schedule as a whole, and every
 * failure surfaces as IllegalArgumentException.
 */
package com.example.bluetoothtest

data class MediaImpairmentConfig(
    val seed: Long,
    val maxWaitMs: Long,
    val phases: List<MediaImpairmentPhase>
) {
    init {
        // Seed runs from 0 to Int.MAX_VALUE - 1, because `until` excludes its upper bound.
        require(seed in 0 until Int.MAX_VALUE.toLong())
        require(maxWaitMs in 1..5_000)
        require(phases.size in 1..100)
        // Duplicate phase ids fail because the set of ids comes out smaller than the list.
        require(phases.map(MediaImpairmentPhase::id).toSet().size == phases.size)
        // Adjacent phases may touch but not overlap: an end of 1000 followed by a start of 1000
        // passes, while a start of 999 fails. Since each phase also has start < end, this forces
        // ascending order.
        require(phases.zipWithNext().all { (left, right) -> left.endMs <= right.startMs }) {
            "Phases overlap or are not ordered"
        }
    }

    companion object {
        fun fromMap(values: Map<*, *>): MediaImpairmentConfig {
            require(values.keys == setOf("schema", "seed", "max_wait_ms", "phases")) {
                "Missing or unknown impairment config keys"
            }
            require(values["schema"] == "benchmark-media-impairment-v1")
            // A null or non-list value fails here, not later.
            val rawPhases = values["phases"] as? List<*> ?: throw IllegalArgumentException("phases must be an array")
            return MediaImpairmentConfig(
                phases = rawPhases.map { raw ->
                    val phase = raw as? Map<*, *> ?: throw IllegalArgumentException("phase must be an object")
                    require(phase.keys == setOf(
                        "id",
                        "start_ms",
                        "end_ms",
                        "delay_ms",
                        "jitter_ms",
                        "rate_bps",
                        "drop_every",
                        "burst_every",
                        "burst_length"
                    )) { "Missing or unknown impairment phase keys" }
                    MediaImpairmentPhase(
                        id = phase["id"] as? String ?: throw IllegalArgumentException("phase id must be a string"),
                        startMs = phase.integer("start_ms"),
                        endMs = phase.integer("end_ms"),
                        delayMs = phase.integer("delay_ms"),
                        jitterMs = phase.integer("jitter_ms"),
                        rateBps = phase.integer("rate_bps"),
                        dropEvery = phase.integer("drop_every"),
                        burstEvery = phase.integer("burst_every"),
                        burstLength = phase.integer("burst_length")
                    )
                },
                seed = values.integer("seed"),
                maxWaitMs = values.integer("max_wait_ms")
            )
        }

        /**
         * Only integral boxed types widen to Long, so a Double such as 5.0 or a numeric string is
         * rejected.
         */
        private fun Map<*, *>.integer(key: String): Long = when (val value = get(key)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("$key must be an integer")
        }
    }
}
