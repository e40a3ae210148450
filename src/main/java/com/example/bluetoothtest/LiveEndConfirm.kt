package com.example.bluetoothtest

/**
 * Whether ending should ask first: only while viewers are attached.
 */
object LiveEndConfirm {
  /**
   * Zero or a negative count ends without asking.
   */
  fun ask(viewers: Int): Boolean = viewers > 0
}
