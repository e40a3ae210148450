package com.example.bluetoothtest

/**
 * Which taken private-call signals are put back for another relay: all but the microphone and
 * camera state changes.
 */
object RenewalRequeue {
  fun signalsToRequeue(taken: List<PrivateCallSignalMessage>): List<PrivateCallSignalMessage> =
      taken.filter {
        // Mic and camera state changes are dropped. filter keeps the order of the rest, and an
        // empty list yields an empty list.
        it.signal != PrivateCallSignal.MICROPHONE_MUTED &&
            it.signal != PrivateCallSignal.MICROPHONE_UNMUTED &&
            it.signal != PrivateCallSignal.CAMERA_ON &&
            it.signal != PrivateCallSignal.CAMERA_OFF
      }
}
