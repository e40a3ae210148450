package com.example.bluetoothtest

/**
 * The live-screen control row's layout.
 *
 * The end control sits in the centre of the row.
 */
object LiveControlSlots {
  /** In display order: an odd count with [LiveSlot.END] in the middle. */
  fun slots(audioOnly: Boolean): List<LiveSlot> =
    if (audioOnly) {
      // Three slots, END at index 1, which is 3 / 2.
      listOf(LiveSlot.MUTE, LiveSlot.END, LiveSlot.PAUSE)
    } else {
      // Five slots, END at index 2, which is 5 / 2; both lists pass endIsCentred.
      listOf(LiveSlot.MUTE, LiveSlot.CAMERA, LiveSlot.END, LiveSlot.FLIP, LiveSlot.PAUSE)
    }

  /**
   * An even count has no single middle; a missing END gives index -1 and fails.
   */
  fun endIsCentred(slots: List<LiveSlot>): Boolean =
    slots.size % 2 == 1 && slots.indexOf(LiveSlot.END) == slots.size / 2

  /**
   * Availability. Mute, camera and end are always shown; flip only with more than one camera and no raw
   * input, pause only when it is available.
   */
  fun shown(slot: LiveSlot, pauseAvailable: Boolean, cameraCount: Int, rawInput: Boolean): Boolean = when (slot) {
    LiveSlot.MUTE, LiveSlot.CAMERA, LiveSlot.END -> true
    LiveSlot.FLIP -> cameraCount > 1 && !rawInput
    LiveSlot.PAUSE -> pauseAvailable
  }

  /** Whether a shown slot can be tapped. */
  fun enabled(slot: LiveSlot, paused: Boolean, cameraOff: Boolean): Boolean = when (slot) {
    LiveSlot.MUTE, LiveSlot.CAMERA -> !paused
    // Flip also needs the camera on.
    LiveSlot.FLIP -> !paused && !cameraOff
    LiveSlot.END, LiveSlot.PAUSE -> true
  }
}
