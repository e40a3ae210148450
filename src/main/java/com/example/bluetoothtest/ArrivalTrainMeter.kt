package com.example.bluetoothtest

class ArrivalTrainMeter(
  private val nanoTime: () -> Long = { System.nanoTime() },
  private val windowNs: Long = WINDOW_NS,
) {
  companion object {
    const val WINDOW_NS = 10_000_000_000L      // 10 seconds
    const val MIN_TRAIN_BYTES = 8_000L         // 8 KB minimum train
    const val MIN_TRAIN_NS = 60_000_000L       // 60 ms minimum duration
    // Join burst (see enableJoinBurst): a far shorter train, confirmed only by
    // bytes actually received.
    const val JOIN_WINDOW_NS = 3_000_000_000L  // 3 seconds
    const val JOIN_MIN_BYTES = 8_000L
    const val JOIN_MIN_SPAN_NS = 150_000_000L  // first read -> last read, gaps included -> lower-bound rate
    // Largest gap allowed between consecutive records of one join chain.
    const val JOIN_MAX_GAP_NS = 200_000_000L
  }

  private class Sample(val atNs: Long, val kbps: Int, val join: Boolean)

  private val samples = ArrayDeque<Sample>()

  private var inRecord = false
  private var started = false
  private var startNs = 0L
  private var lastNs = 0L
  private var bytes = 0L
  private var bufferedAtStart = 0L

  // Join-burst mode (off until enableJoinBurst()).
  private var joinUntilNs = 0L // 0 = disarmed; else the burst window's end
  private var joinDone = false // a join sample was taken or a genuine train arrived
  private var recordTotal = 0L
  private var recordLastNs = 0L
  // Bytes accumulated across consecutive join records. A chain is finished as soon
  // as it reaches the thresholds and abandoned if its records stop coming close together.
  private var chainOpen = false
  private var chainStartNs = 0L
  private var chainLastNs = 0L
  private var chainBytes = 0L

  @Volatile
  var genuineTrains: Long = 0L
    private set

  @Volatile
  var trains: Long = 0L
    private set

  /** Re-arms the join-burst path for a short window. */
  fun enableJoinBurst(windowNs: Long = JOIN_WINDOW_NS) = synchronized(this) {
    joinUntilNs = nanoTime() + windowNs
    joinDone = false
    chainOpen = false
  }

  fun beginRecord() = synchronized(this) {
    inRecord = true
    started = false
    bytes = 0
    bufferedAtStart = 0
    recordTotal = 0
  }

  /**
   * Records one read of the current record. The first read that had to wait starts
   * the train; the [availableAfter] bytes already buffered at that point are excluded
   * from its rate.
   */
  fun onRead(count: Int, waited: Boolean, availableAfter: Int): Unit = synchronized(this) {
    // Reads outside beginRecord/endRecord and empty reads are ignored.
    if (!inRecord || count <= 0) return
    val now = nanoTime()
    recordTotal += count
    recordLastNs = now
    if (!started) {
      if (!waited) return // the train starts only at a read that had to wait
      started = true
      startNs = now
      lastNs = now
      bufferedAtStart = availableAfter.toLong()
      return
    }
    bytes += count
    lastNs = now // the span ends at the last read that delivered data
  }

  fun endRecord(): Int? = synchronized(this) {
    inRecord = false
    val genuine = endTrain()
    // Runs after endTrain so the chain learns whether this record already counted as a genuine
    // train.
    if (joinUntilNs != 0L) joinChain(genuine != null)
    genuine
  }

  /** Commits the train's samples and returns its rate, or null when it was no train. */
  private fun endTrain(): Int? {
    if (!started) return null
    val durationNs = lastNs - startNs
    // The starting read's bytes were never added, and buffered bytes are subtracted too, so this
    // can go negative and then fails the minimum.
    val trainBytes = bytes - bufferedAtStart
    if (trainBytes < MIN_TRAIN_BYTES || durationNs < MIN_TRAIN_NS) return null
    // Bytes to kilobits per second: bytes times 8 bits, times 1e6 for ns to ms. E.g. 8,000 bytes
    // over 60 ms gives 64e9 / 6e7 = 1066.
    val kbps = ((trainBytes * 8_000_000L) / durationNs).toInt()
    samples.removeAll { it.join } // a real measurement supersedes the join sample
    samples.addLast(Sample(lastNs, kbps, join = false))
    trains++
    genuineTrains++
    return kbps
  }

  /** Drops the pending join-burst samples. */
  fun joinReported() = synchronized(this) {
    samples.removeAll { it.join }
  }

  /**
   * One join-burst record. Bytes accumulate across consecutive nearby records; a
   * record that makes a genuine train ends the chain's collection for good.
   */
  private fun joinChain(genuineTrain: Boolean) {
    // A finished join, an empty record, or a record ending after the burst window ends the chain.
    if (joinDone || recordTotal <= 0L || recordLastNs > joinUntilNs) {
      chainOpen = false
      return
    }
    if (genuineTrain) {
      joinDone = true
      chainOpen = false
      return
    }
    // The gap runs from the chain's last read to this record's train start.
    if (chainOpen && started && startNs - chainLastNs > JOIN_MAX_GAP_NS) {
      // Records too far apart: start a new chain.
      chainOpen = false
    }
    if (!chainOpen) {
      if (!started) return // cannot anchor the measurement yet; another fragment may follow
      chainOpen = true
      chainStartNs = startNs
      // Only the first record is anchored at its waited read; later records add all their bytes.
      chainBytes = (bytes - bufferedAtStart).coerceAtLeast(0L)
      chainLastNs = lastNs
    } else {
      chainBytes += recordTotal
      chainLastNs = recordLastNs
    }
    val spanNs = chainLastNs - chainStartNs
    if (chainBytes < JOIN_MIN_BYTES || spanNs < JOIN_MIN_SPAN_NS) return

    samples.addLast(Sample(chainLastNs, ((chainBytes * 8_000_000L) / spanNs).toInt(), join = true))
    trains++
    joinDone = true
    chainOpen = false
  }

  /** Median rate of the trains observed in the window; null when there have been none. */
  fun estimateKbps(): Int? = synchronized(this) {
    val now = nanoTime()
    // The burst window has closed: drop the join samples.
    if (joinUntilNs != 0L && now > joinUntilNs) samples.removeAll { it.join }
    // Trimming from the front relies on samples being appended in time order.
    while (samples.isNotEmpty() && now - samples.first().atNs > windowNs) samples.removeFirst()
    // For an even count this takes the lower middle value: four samples give index 1.
    samples.map { it.kbps }.sorted().let { if (it.isEmpty()) null else it[( it.size - 1) / 2] }
  }
}
