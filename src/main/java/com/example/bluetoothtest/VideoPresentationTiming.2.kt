package com.example.bluetoothtest

/**
 * Builds one META line, one COLUMNS line, then DATA parts whose rows are joined with ';' and whose
 * fields are joined with ','.
 */
fun VideoPresentationTimingSnapshot.traceLines(
    scopeNs: Long,
    report: Long,
    isFinal: Boolean,
    decoderName: String,
): List<String> {
    val prefix = "BENCHMARK video presentation v1"
    val counts = cumulativeCounts.entries.joinToString(",") {
        "${it.key.first}.${it.key.second}:${it.value}"
    }.ifEmpty { "NONE" }
    val meta = "$prefix META scope=$scopeNs report=$report generation=$generation " +
        "final=$isFinal decoder=$decoderName rollingSamples=${events.size} " +
        "capacity=$capacity counts=$counts " +
        "unobservedCodec=$unobservedCodecReleases " +
        "unobservedTexture=$unobservedTextureReleases " +
        "releaseOverwrites=$releaseOverflows " +
        "unobservedCodecOverflows=$unobservedCodecOverflows " +
        "unobservedTextureOverflows=$unobservedTextureOverflows " +
        "eventOverwrites=$eventOverflows " +
        "generationDiscarded=$generationDiscardedReleases " +
        "generationScope=listener_or_current_decoder_not_buffer_epoch " +
        "optical=UNMEASURED"
    val columns = "$prefix COLUMNS scope=$scopeNs report=$report " +
        "seq,kind,match,generation,ptsUs,targetNs,releaseCallNs,reportedNs,observedNowNs," +
        "observedMinusTargetNs,reportedMinusTargetNs,codecListenerDelayNs," +
        "unseenEarlierTextureReleases"
    // Null fields print as NA, so every row keeps the 13 columns listed in COLUMNS.
    val rows = events.map { event ->
        listOf(
            event.sequence,
            event.kind,
            event.match,
            event.generation,
            event.mediaPtsUs,
            event.targetNs,
            event.releaseCallNs,
            event.reportedNs,
            event.observedNowNs,
            event.observedMinusTargetNs,
            event.reportedMinusTargetNs,
            event.codecListenerDelayNs,
            event.unseenEarlierTextureReleases,
        ).joinToString(",") { it?.toString() ?: "NA" }
    }
    val chunks = mutableListOf<String>()
    var current = StringBuilder()
    rows.forEach { row ->
        if (current.length + row.length + 1 > 2600) {
            chunks += current.toString()
            current = StringBuilder()
        }
        if (current.isNotEmpty()) current.append(';')
        current.append(row)
    }
    if (current.isNotEmpty()) chunks += current.toString()
    // Part numbers start at 1, for example part=2/3.
    val dataLines = chunks.mapIndexed { index, rowChunk ->
        "$prefix DATA scope=$scopeNs report=$report part=${index + 1}/${chunks.size} " +
            "rows=$rowChunk"
    }
    // With no events there are no DATA lines, only META and COLUMNS.
    return listOf(meta, columns) + dataLines
}
