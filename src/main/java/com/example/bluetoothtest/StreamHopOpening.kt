/*
 * Adjusts a node's link capabilities and discovery checks when a stream hop is opened.
 * `linkCapabilities` ORs a fixed flag into the transport mask. `check` adds a node-id match for
 * rotating announcements.
 */
package com.example.bluetoothtest

object StreamHopOpening {
  fun linkCapabilities(
    base: NodeCapabilities,
    featureOn: Boolean,
    transport: BluetoothTransportOption,
  ): NodeCapabilities =
    if (featureOn &&
      transport != BluetoothTransportOption.CLASSIC_RFCOMM &&
      base.maxChildren <= 1)
      base.copy(transportMask = base.transportMask or 8)
    else base

  fun check(
    selected: DiscoveryAnnouncement,
    role: Int,
    linkNodeId: NodeId,
    opening: List<OpeningEntry>,
    endpointNodeId: NodeId? = null,
  ): DiscoverySelectionCheck.Result {
    val result =
      DiscoverySelectionCheck.check(selected, role, linkNodeId.toByteArray(), opening)
    // Failed checks and non-rotating announcements return unchanged. A passing rotating one fails
    // when a given endpoint id differs from the link's.
    if (result != DiscoverySelectionCheck.Result.PASS || !selected.rotating) return result
    return if (endpointNodeId != null && endpointNodeId != linkNodeId)
      DiscoverySelectionCheck.Result.PREFIX_MISMATCH
    else result
  }
}
