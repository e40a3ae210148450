package com.example.bluetoothtest

/**
 * One relay-forward stream's media-age bound: the classifier ([relayEnvelopeShedClass]) and
 * the shedder ([MediaAgeShedder]) behind one seam, plus the drain rates the bound reads.
 */
class RelayMediaAgeBound(
  /**
   * When set, [budgetMs] is the sizer's target seeded by the legacy budget; without it the
   * bound is exactly the legacy budget.
   */
  internal val timeSizer: RelayTimeQueueSizer?,
  /** Prefer the sustained drain rate, once one is known, over the train rate. */
  internal val sustainedDrain: Boolean = false,
) {
  /**
   * No sizer and no sustained preference: the fixed legacy budget driven by the train rate.
   */
  constructor() : this(null)

  internal val shedder = MediaAgeShedder(4_000_000_000L)
  internal val recovery = RelayRecoveryBackoff()

  @Volatile
  var childAddedDelayMs: Int = 0

  @Volatile
  var trainKbps = 0
    private set

  @Volatile
  var sustainedKbps = 0
    private set

  /** The drain rate the bound uses; zero before the first sample. */
  val drainKbps: Int
    get() = if (sustainedDrain && sustainedKbps > 0) sustainedKbps else trainKbps

  /** Where the drain rate comes from. */
  val drainSource: String
    get() = when {
      // The sustained rate is used only when this arm is on and a positive sample exists.
      sustainedDrain && sustainedKbps > 0 -> "sustained"
      trainKbps > 0 -> "train"
      else -> "none"
    }

  /** Control-plane recoveries requested behind this boundary. */
  val keyFrameRequests: Long
    get() = recovery.requests

  /** The classifier — one rule, one definition of where it is made (see [relayEnvelopeShedClass]). */
  fun classify(envelope: MeshEnvelope): ShedClass = relayEnvelopeShedClass(envelope)

  fun setDrainKbps(kbps: Int) {
    // Negative samples clamp to 0, which reads as "no sample" and shifts the source away from this
    // rate.
    trainKbps = kbps.coerceAtLeast(0)
    // The sizer gets the chosen rate rather than this sample. While the sustained rate is
    // preferred, a train sample re-sends the sustained rate.
    timeSizer?.setDrainKbps(drainKbps)
  }

  fun setSustainedDrainKbps(kbps: Int) {
    sustainedKbps = kbps.coerceAtLeast(0)
    timeSizer?.setDrainKbps(drainKbps)
  }

  /** The legacy budget for the child's added delay — the fixed arm, and the sizer's seed. */
  fun legacyBudgetMs(): Long = BoundedMediaAge.streamQueueBudgetMs(childAddedDelayMs)

  /** The bound now: the sizer's target when one is wired, else exactly the legacy budget. */
  fun budgetMs(): Long {
    val legacy = legacyBudgetMs()
    // Without a sizer the bound is exactly the legacy budget.
    return timeSizer?.targetMs(legacy) ?: legacy
  }

  /** The evaluated (drainSource, sizerInOverload) snapshot fed to queue-age admission. */
  fun timeQueueState(): Pair<String, Boolean> =
    drainSource to (timeSizer?.snapshot(legacyBudgetMs())?.overload == true)

  /** One line of the bound's state; sizer fields read -1 (or false) under the fixed arm. */
  fun timeQueueSummary(queueAgeMs: Long): String {
    val legacy = legacyBudgetMs()
    // Taken once, so every sizer field in the line comes from the same snapshot.
    val snapshot = timeSizer?.snapshot(legacy)
    return "arm=" + (if (timeSizer != null) "time" else "fixed") +
      " | queueAgeMs=" + queueAgeMs +
      " | targetMs=" + (if (snapshot != null) snapshot.targetMs else legacy) +
      " | legacyBudgetMs=" + legacy +
      " | drainKbps=" + (if (snapshot != null) snapshot.drainKbps else drainKbps) +
      " | drainSource=" + drainSource +
      " | trainKbps=" + trainKbps +
      " | sustainedKbps=" + sustainedKbps +
      " | sustainedArm=" + sustainedDrain +
      " | offeredKbps=" + (if (snapshot != null) snapshot.offeredKbps else -1) +
      " | jitterMs=" + (if (snapshot != null) snapshot.jitterMs else -1L) +
      " | keyFrameDrainMs=" + (if (snapshot != null) snapshot.keyFrameDrainMs else -1L) +
      " | overload=" + (if (snapshot != null) snapshot.overload else false) +
      " | shedEvents=" + shedder.shedEvents +
      " | shedFrames=" + shedder.shedFrames
  }
}
