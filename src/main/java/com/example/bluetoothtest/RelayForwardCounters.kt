package com.example.bluetoothtest

/**
 * Per-link record counters for a relay forwarding loop: counts records read and
 * forwarded (split into heartbeats and content bytes) and renders one summary line.
 */
class RelayForwardCounters {
    var read: Long = 0
        private set
    var forwarded: Long = 0
        private set
    var heartbeats: Long = 0
        private set
    var contentBytes: Long = 0
        private set

    fun onRead() {
        read += 1
    }

    fun onForwarded(record: SecureRecord) {
        forwarded += 1
        // Heartbeats are counted per record; their payload is never added to `contentBytes`, which
        // sums only the payload sizes of other records.
        if (record.type == SecureRecordType.LINK_HEARTBEAT) heartbeats += 1 else contentBytes += record.payload.size.toLong()
    }

    /** Summary line: stream counts plus the source reads and destination writes; prefixed
     *  with the benchmark marker in debug builds. */
    fun line(
        direction: String,
        stage: String,
        ended: Exception?,
        sourceRead: Long,
        destinationWritten: Long,
    ): String {
        // The benchmark marker appears only in debug builds, so release lines carry no prefix.
        val mark = if (BuildConfig.DEBUG) "BENCHMARK " else ""
        // `read` and `forwarded` can differ when records are read but not forwarded. `ended` shows
        // the exception's simple class name, or "none".
        return "${mark}relay_forwarded: direction=$direction | read=$read | forwarded=$forwarded | " +
            "contentBytes=$contentBytes | heartbeats=$heartbeats | sourceRecordsRead=$sourceRead | " +
            "destinationRecordsWritten=$destinationWritten | stage=$stage | ended=${ended?.javaClass?.simpleName ?: "none"}"
    }
}
