package com.example.bluetoothtest

/** Why a selected file cannot be attached, so the user hears the reason. */
sealed class AttachRefusal(val message: String) {
  class Empty : AttachRefusal("The file is empty")
  /**
   * The message omits size and limit; they are fields only.
   */
  class TooLarge(val size: Long, val limit: Long) :
    AttachRefusal("The file is larger than the limit")
  class NotReadable(detail: String) : AttachRefusal("The file cannot be read: $detail")
}
