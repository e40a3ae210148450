package com.example.bluetoothtest

/**
 * Renewal state machine. Every deadline counts from offeredAtMs, read from the injected clock. The
 * windows nest: scan 6000, last connect 11000, hard bind 12000.
 */
class RenewalOfferer(private val clockMs: () -> Long) {

  enum class Phase {
    /** Nothing running: the initial phase, and the one [reset] returns to. */
    IDLE,

    /** A renewal offer is out and the attempt is scanning for the peer. */
    SCANNING,

    /** The offer was refused or its scan window closed: waiting on the old link. */
    WAITING_OLD_LINK,

    /** A peer heard the advert and is connecting, under the connect budget. */
    CONNECTING,

    /** A peer link is bound to the renewal. */
    BOUND,

    /** The attempt stood down in favour of the peer. */
    ABANDONED,

    /** The hard deadline passed before a bind: the call ends. */
    FAILED,
  }

  enum class Tick {
    /** Keep waiting. */
    NONE,

    /** The offer window elapsed — stop scanning; the call runs on. */
    STOP_SCAN,

    /** The hard deadline passed while scanning or connecting. End the call. */
    END_CALL,
  }

  /**
   * Volatile because phase, ownsLiveness, ownOfferPending and mayRetry read it without the lock,
   * while every write happens under it.
   */
  @Volatile private var _phase: Phase = Phase.IDLE
  val phase: Phase
    get() = _phase

  var ticket: Long = 0L
    private set

  var offeredAtMs: Long = 0L
    private set

  /**
   * Whether the soft watchdog asks for a renewal: only while idle, and only once its signal, held
   * since [softSinceMs], has lasted [SOFT_HOLD_MS].
   */
  fun shouldTrigger(softSinceMs: Long?): Boolean =
      _phase == Phase.IDLE && softSinceMs != null && clockMs() - softSinceMs >= SOFT_HOLD_MS

  /**
   * Files an offer holding [ticket]: the only way out of [Phase.IDLE]. Starts the clock, so every
   * deadline below is measured from here.
   */
  @Synchronized
  fun offer(ticket: Long) {
    check(_phase == Phase.IDLE) { "Renewal already running" }
    // Zero is the initial ticket value, so it can't be told apart from no ticket.
    require(ticket != 0L)
    this.ticket = ticket
    offeredAtMs = clockMs()
    _phase = Phase.SCANNING
  }

  /** Whether this attempt currently owns the link's liveness. */
  fun ownsLiveness(): Boolean =
      _phase == Phase.SCANNING || _phase == Phase.CONNECTING || _phase == Phase.BOUND

  /**
   * Peer heard from before it connected, while scanning or waiting on the old link: the attempt
   * stands down.
   */
  @Synchronized
  fun onPeerHeard(): Boolean {
    if (_phase != Phase.SCANNING && _phase != Phase.WAITING_OLD_LINK) return false
    _phase = Phase.ABANDONED
    return true
  }

  /**
   * A central heard the advert inside the scan window: it connects now, under the connect budget
   * measured from the offer (see [mayRetry]).
   */
  @Synchronized
  fun onAdvertFound(): Boolean {
    // An advert at or past SCAN_MS is refused even if tick has not yet moved the phase on.
    if (_phase != Phase.SCANNING || clockMs() - offeredAtMs >= SCAN_MS) return false
    _phase = Phase.CONNECTING
    return true
  }

  /**
   * Whether a failed connect should be retried. The budget is measured from the OFFER, not the
   * attempt.
   */
  fun mayRetry(): Boolean = _phase == Phase.CONNECTING && clockMs() - offeredAtMs < LAST_CONNECT_MS

  /** Time a fresh connect may be allowed, measured from the offer. */
  fun connectBudgetMs(): Long =
      if (_phase == Phase.CONNECTING) (offeredAtMs + LAST_CONNECT_MS - clockMs()).coerceAtLeast(0)
      else 0L

  /** Whether our offer is still out. */
  fun ownOfferPending(): Boolean = _phase == Phase.SCANNING

  /** The peer's link is bound, accepted only while connecting and before [HARD_BOUND_MS]. */
  @Synchronized
  fun onBound(): Boolean {
    // At or past HARD_BOUND_MS a bind is refused even before tick marks the attempt FAILED.
    if (_phase != Phase.CONNECTING || clockMs() - offeredAtMs >= HARD_BOUND_MS) return false
    _phase = Phase.BOUND
    return true
  }

  /** The peer refused our offer: wait on the old link. */
  @Synchronized
  fun onRefused(): Boolean {
    if (_phase != Phase.SCANNING && _phase != Phase.WAITING_OLD_LINK) return false
    _phase = Phase.WAITING_OLD_LINK
    return true
  }

  /** Stands down while scanning, leaving the link to the peer. */
  @Synchronized
  fun yieldToPeer(): Boolean {
    if (_phase != Phase.SCANNING) return false
    _phase = Phase.ABANDONED
    return true
  }

  /** Advances the deadlines. */
  @Synchronized
  fun tick(): Tick {
    val elapsed = clockMs() - offeredAtMs
    // The hard deadline is tested first. A scan whose ticks were missed until 12500 ms therefore
    // ends the call instead of only stopping the scan.
    return when {
      (_phase == Phase.SCANNING || _phase == Phase.CONNECTING) && elapsed >= HARD_BOUND_MS -> {
        _phase = Phase.FAILED
        Tick.END_CALL
      }
      // For example, scanning at 6500 ms gives STOP_SCAN. After that the hard deadline no longer
      // applies to WAITING_OLD_LINK.
      _phase == Phase.SCANNING && elapsed >= SCAN_MS -> {
        // The scan window closed without a peer connecting; the call runs on.
        _phase = Phase.WAITING_OLD_LINK
        Tick.STOP_SCAN
      }
      else -> Tick.NONE
    }
  }

  /**
   * Returns a settled attempt (bound, abandoned or waiting on the old link) to [Phase.IDLE]; a
   * running or failed one is left as it is.
   */
  @Synchronized
  fun reset() {
    // FAILED is kept, so a later offer fails its IDLE check.
    if (_phase == Phase.BOUND ||
        _phase == Phase.ABANDONED ||
        _phase == Phase.WAITING_OLD_LINK) {
      _phase = Phase.IDLE
    }
  }

  /**
   * Example: offer at 0 and connecting at 10000 gives a connect budget of 1000. At 11000 and later
   * mayRetry is false.
   */
  companion object {
    /** How long the soft signal must hold before a renewal triggers. */
    const val SOFT_HOLD_MS: Long = 1000

    /** The offer window. */
    const val SCAN_MS: Long = 6000

    /** Latest point, from the offer, at which a connect may still be tried. */
    const val LAST_CONNECT_MS: Long = 11000

    /**
     * Hard deadline from the offer: past it a scanning or connecting attempt ends the call, and no
     * bind is accepted.
     */
    const val HARD_BOUND_MS: Long = 12000
  }
}
