package com.example.bluetoothtest

/**
 * How an observed session folds into an encoder's record, and how candidates
 * are ordered by those records.
 */
object EncoderBurstRanking {
    /** A session this short saw too little of the screen to trust. */
    const val MIN_SESSION_SECONDS = 10
    /** A sink fits while its measured worst burst needs no more than this. */
    const val FIT_BURST_SECONDS = 0.5
    const val MAX_ENCODE_LOAD = 0.8
    /** How much a calm session moves an existing record. */
    const val CALM_SESSION_WEIGHT = 0.2

    /**
     * Blends the session into the previous value with [CALM_SESSION_WEIGHT],
     * never going below the session's own measurement.
     */
    fun mergeMsPerMegapixel(previous: Double?, sessionMsPerMpx: Double): Double = when (previous) {
        // The first session is taken as it is.
        null -> sessionMsPerMpx
        else -> maxOf(sessionMsPerMpx, previous * (1.0 - CALM_SESSION_WEIGHT) + sessionMsPerMpx * CALM_SESSION_WEIGHT)
    }

    /**
     * Prefers what slipped (a worse burst replaces the record outright) but
     * lets a run of calm sessions walk a single inflated reading back out.
     */
    fun merge(
        previous: EncoderBurstRecord?,
        burstSeconds: Double,
        encodeLoad: Double?,
        nowMs: Long
    ): EncoderBurstRecord {
        val burst = when {
            // Equal or worse bursts replace the record; a calm 0.5 against 1.0 gives 0.9.
            previous == null || burstSeconds >= previous.burstSeconds -> burstSeconds
            else -> previous.burstSeconds * (1.0 - CALM_SESSION_WEIGHT) +
                burstSeconds * CALM_SESSION_WEIGHT
        }
        val load = when {
            // A session without a load measurement keeps the previous load unchanged.
            encodeLoad == null -> previous?.encodeLoad
            previous?.encodeLoad == null -> encodeLoad
            else -> maxOf(
                encodeLoad,
                previous.encodeLoad * (1.0 - CALM_SESSION_WEIGHT) +
                    encodeLoad * CALM_SESSION_WEIGHT
            )
        }
        // Every merge counts one more session and stamps nowMs.
        return EncoderBurstRecord(burst, load, (previous?.sessions ?: 0) + 1, nowMs)
    }

    /**
     * Fitting encoders first, then those without a record, then those that do
     * not fit; input order is kept within each group. When nothing fits yet,
     * candidates keep their input order.
     */
    fun order(
        codecs: List<VideoCodec>,
        record: (encoderName: String) -> EncoderBurstRecord?
    ): List<VideoCodec> {
        val records = codecs.associate { it.encoderName to record(it.encoderName) }
        // Without any fitting record, ranking would only push unknown encoders ahead of misfits,
        // so the input order is returned.
        if (records.values.none { it?.fits == true }) return codecs
        return codecs.withIndex().sortedWith(
            compareBy<IndexedValue<VideoCodec>> { indexed ->
                val rec = records[indexed.value.encoderName]
                // Rank 0 for fitting, 1 for no record, 2 for not fitting; the index breaks ties.
                when {
                    rec == null -> 1
                    rec.fits -> 0
                    else -> 2
                }
            }.thenBy { it.index }
        ).map { it.value }
    }
}
