package com.example.bluetoothtest

/**
 * Pure identity decisions for relayed links and calls, kept Android-free so they can be tested
 * as a table.
 */
object RelayIdentityPolicy {

  /**
   * True ⇒ refuse the authenticated session before reading a record past its first.
   *
   * - STORE_FORWARD is refused on a pseudonymous edge or when the QR tag matched.
   * - RELAY_SETUP is refused when the QR tag matched, or on a pseudonymous edge unless
   *   pseudonymous edges are allowed and a helper is present.
   * - Every other record type is not refused here.
   */
  fun refusesFirstRecord(
    type: SecureRecordType,
    ownPseudonymous: Boolean,
    peerPseudonymous: Boolean,
    qrTagMatched: Boolean,
    pseudonymousEdges: Boolean,
    helperPresent: Boolean
  ): Boolean {
    // An edge counts as pseudonymous when either end is.
    val edgePseudonymous = ownPseudonymous || peerPseudonymous
    return when (type) {
      // A QR-tag match refuses both record types, whatever the edge.
      SecureRecordType.STORE_FORWARD -> edgePseudonymous || qrTagMatched
      // A pseudonymous relay setup passes only when both the edge allowance and a helper are
      // present.
      SecureRecordType.RELAY_SETUP ->
        qrTagMatched || (edgePseudonymous && !(pseudonymousEdges && helperPresent))
      else -> false
    }
  }

  /**
   * The per-source relay-duty limiter key. Pseudonymous parents are keyed by their canonical
   * uppercase address, or share one bucket when the stack omits it; other parents get no key.
   */
  fun limiterKey(pseudonymousParent: Boolean, remoteAddress: String?): String? =
    when {
      !pseudonymousParent -> null
      // Null and blank addresses share one bucket, so all unaddressed parents draw from one limit.
      remoteAddress.isNullOrBlank() -> UNKNOWN_ADDRESS_BUCKET
      else -> "addr:" + remoteAddress.uppercase()
    }

  /**
   * Refuses a setup message through a rotating helper on a pseudonymous edge unless the setup
   * itself is rotating.
   */
  fun refusesSetupMessage(pseudonymousEdges: Boolean, helperRotating: Boolean, setupRotating: Boolean): Boolean =
    pseudonymousEdges && helperRotating && !setupRotating

  /** The shared limiter bucket for parents without an address. */
  const val UNKNOWN_ADDRESS_BUCKET = "addr:unknown"

  /** How a relay setup that ended before it was ready is reported. */
  fun failureBeforeReady(
    pseudonymousEdges: Boolean,
    dutyRefused: Boolean,
    waitingForNext: Boolean,
    authenticating: Boolean,
    ioError: Boolean,
    identityProblem: Boolean
  ): RelaySetupFailure = when {
    // Order matters, because the first true condition wins. A duty refusal outranks everything,
    // and waiting for the next hop outranks authentication.
    dutyRefused -> RelaySetupFailure.REFUSED
    waitingForNext -> RelaySetupFailure.TIMEOUT
    // An I/O error during authentication is not blamed on the child's authentication unless an
    // identity problem is also flagged.
    authenticating && !ioError -> RelaySetupFailure.CHILD_AUTHENTICATION
    identityProblem -> RelaySetupFailure.CHILD_AUTHENTICATION
    // With pseudonymous edges enabled, an unexplained failure reads as a timeout rather than as no
    // route.
    pseudonymousEdges -> RelaySetupFailure.TIMEOUT
    else -> RelaySetupFailure.NO_ROUTE
  }

  /** The initiator skips link opening toward a pseudonymous peer; the responder when it is pseudonymous itself. */
  fun skipsLinkOpening(initiator: Boolean, ownPseudonymous: Boolean, peerPseudonymous: Boolean): Boolean =
    if (initiator) peerPseudonymous else ownPseudonymous

  /** What an incoming call does. */
  enum class Incoming { RING, DECLINE_RELAYING_OFF, DECLINE_STRANGER }

  /**
   * A direct call always rings. A relayed call is declined when relayed calls or consent are
   * off, and a pseudonymous caller is declined when stranger calls are off.
   */
  fun incoming(
    viaRelay: Boolean,
    relayedCallsOn: Boolean,
    consentOn: Boolean,
    callerPseudonymous: Boolean,
    strangerCallsOn: Boolean
  ): Incoming = when {
    // A direct call is decided before any setting is read.
    !viaRelay -> Incoming.RING
    !(relayedCallsOn && consentOn) -> Incoming.DECLINE_RELAYING_OFF
    callerPseudonymous && !strangerCallsOn -> Incoming.DECLINE_STRANGER
    else -> Incoming.RING
  }

  /** The status line for a ring from an unverified stranger. */
  fun strangerRingStatus(viaRelay: Boolean): String =
    if (viaRelay) {
      "Incoming call from an unverified stranger via a phone nearby: if you answer, your " +
        "identity is revealed to whoever holds the call, which may be a relaying phone"
    } else {
      "Incoming call from an unverified stranger: your identity is revealed only if you answer"
    }
}
