package com.example.bluetoothtest

/**
 * A media failure on one phone must end the call on both.
 *
 * [errorHangUpMessage] tells apart a call ended because this phone's own sending stalled for at least
 * [OWN_SEND_STALL_NS] from one ended after a local media failure.
 */
object LivenessHangUp {
  const val OWN_SEND_STALLED_MESSAGE = "Call ended: this phone's sound and video stopped reaching the other phone"
  /**
   * Three seconds, in nanoseconds.
   */
  const val OWN_SEND_STALL_NS = 3_000_000_000L
  const val PEER_MEDIA_FAILURE_MESSAGE = "Peer's phone ended the call after a local media failure"
  const val WAIT_MS = 300L

  /**
   * `false` when signaling is not enabled; otherwise applies only while media is being negotiated or the
   * call is active.
   */
  fun applies(enabled: Boolean, phase: PrivateCallPhase?): Boolean =
      enabled && (phase == PrivateCallPhase.NEGOTIATING_MEDIA || phase == PrivateCallPhase.ACTIVE)

  /**
   * A zero lastSendProgressNs never counts as a stall. Example: progress at 1_000_000_000, now
   * 4_000_000_000 is exactly 3 s, a stall.
   */
  fun errorHangUpMessage(nowNs: Long, lastSendProgressNs: Long): String =
      if (lastSendProgressNs > 0L && nowNs - lastSendProgressNs >= OWN_SEND_STALL_NS) {
        OWN_SEND_STALLED_MESSAGE
      } else {
        PEER_MEDIA_FAILURE_MESSAGE
      }
}
