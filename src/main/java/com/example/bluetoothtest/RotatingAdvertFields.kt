/*
 * Rounds or fixes fields of rotating discovery announcements, and non-rotating ones pass through
 * unchanged.
 */
package com.example.bluetoothtest

/** Coarsens advertisement fields of rotating announcements. */
internal object RotatingAdvertFields {
  const val BITRATE_UNIT_KBPS = 25
  const val VIEWER_REQUEST_SUMMARY = 0

  /**
   * Rounds to the nearest 25 kbps, clamped to 25..65535, so 137 becomes 125 and 10 becomes 25;
   * zero or negative values pass through unchanged.
   */
  fun roundedBitrate(kbps: Int): Int = when {
    kbps <= 0 -> kbps
    else -> ((kbps + BITRATE_UNIT_KBPS / 2) / BITRATE_UNIT_KBPS * BITRATE_UNIT_KBPS)
      .coerceIn(BITRATE_UNIT_KBPS, 65_535)
  }

  fun forStreamOffer(offer: DiscoveryAnnouncement): DiscoveryAnnouncement = if (offer.rotating &&
    offer.isStreamOffer()) offer.copy(streamBitrateKbps = roundedBitrate(offer.streamBitrateKbps)) else offer

  /** Viewer requests carry a fixed value in their third field. */
  fun forViewerRequest(request: DiscoveryAnnouncement): DiscoveryAnnouncement =
    if (request.rotating && !request.isStreamOffer() && !request.isPrivateCallOffer())
      /**
       * Keeps the first two positional fields and sets the third to zero.
       */
      request.copy(request.component1(), request.component2(), VIEWER_REQUEST_SUMMARY) else request
}
