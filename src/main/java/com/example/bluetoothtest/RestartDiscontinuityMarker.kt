package com.example.bluetoothtest

/** Adds the boundary flag 0x20 to the first qualifying frame after a size change. */
internal class RestartDiscontinuityMarker(private val sizeChanged: Boolean) {
  private var pending = sizeChanged

  fun flagsFor(flags: Int): Int {
    if (!pending) return flags
    // Only a frame carrying bit 0x2 and neither bit 0x1 nor 0x8 gets the mark.
    if (flags and 9 != 0) return flags
    if (flags and 2 == 0) return flags
    // Clearing pending makes the mark one-shot per instance.
    pending = false
    return flags or 0x20
  }

  /**
   * Without a size change the sender is returned unwrapped and never marked.
   */
  fun wrap(send: (Int, Long, ByteArray) -> Unit): (Int, Long, ByteArray) -> Unit = if (!sizeChanged) send else
    { flags, presentationTimeUs, data -> send(flagsFor(flags), presentationTimeUs, data) }
}
