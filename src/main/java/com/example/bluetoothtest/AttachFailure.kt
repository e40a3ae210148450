package com.example.bluetoothtest

/**
 * Why an attach attempt failed: [declineReason] is the decline reason code it maps to,
 * [localFault] marks failures on this side.
 */
enum class AttachFailure(val declineReason: Int, val localFault: Boolean) {
  BUSY_DIRECT(declineReason = 2, localFault = false),
  BACKOFF(declineReason = 4, localFault = false),
  DISABLED(declineReason = 4, localFault = false),
  NO_MANAGER(declineReason = 1, localFault = false),
  NO_PERMISSION(declineReason = 1, localFault = false),
  WIFI_OFF(declineReason = 3, localFault = false),
  UNAVAILABLE(declineReason = 3, localFault = false),
  /**
   * The local faults all share decline reason 6, so that code alone cannot tell them apart.
   */
  ATTACH_REFUSED(declineReason = 6, localFault = true),
  ATTACH_TIMEOUT(declineReason = 6, localFault = true),
  EXCEPTION(declineReason = 6, localFault = true),
}
