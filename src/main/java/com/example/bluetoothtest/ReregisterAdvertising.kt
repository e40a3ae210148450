package com.example.bluetoothtest

/**
 * What a re-register does with the advertising set: a running set is kept when the address is
 * kept and replaced otherwise; with no set running, one is started unless epoch silence leaves it
 * to the re-announce.
 */
object ReregisterAdvertising {
  enum class Action {
    KEEP_SET,
    REPLACE_SET,
    START_SET,
    LEAVE_TO_REANNOUNCE,
  }

  fun decide(keepAddress: Boolean, setRunning: Boolean, epochSilence: Boolean): Action =
      when {
        // A running set is decided before epoch silence, so silence matters only when no set is
        // running.
        setRunning && keepAddress -> Action.KEEP_SET
        setRunning -> Action.REPLACE_SET
        epochSilence -> Action.LEAVE_TO_REANNOUNCE
        else -> Action.START_SET
      }
}
