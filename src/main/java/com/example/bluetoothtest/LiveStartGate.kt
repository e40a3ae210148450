package com.example.bluetoothtest

/**
 * Going live must not be a button that does nothing: [block] names what stands in the way, [action] what
 * to do about it.
 */
object LiveStartGate {
  fun block(
      sessionActive: Boolean,
      transportReady: Boolean,
      permissionsReady: Boolean,
      bluetoothReady: Boolean,
  ): LiveStartBlock =
      when {
        // An active session reports no block even with Bluetooth off or permissions missing.
        sessionActive -> LiveStartBlock.NONE
        // Checked first: without a transport, granting permissions or switching Bluetooth on
        // cannot help.
        !transportReady -> LiveStartBlock.NO_BLUETOOTH
        !permissionsReady -> LiveStartBlock.PERMISSIONS
        !bluetoothReady -> LiveStartBlock.BLUETOOTH_OFF
        else -> LiveStartBlock.NONE
      }

  /**
   * What a blocked start should do. Missing permissions open the app's settings page once they were
   * already asked for in this process and no rationale is due; otherwise they are asked for.
   */
  fun action(block: LiveStartBlock, askedThisProcess: Boolean, rationaleDue: Boolean): LiveStartAction =
      when (block) {
        // NO_BLUETOOTH has no action the app can take.
        LiveStartBlock.NONE,
        LiveStartBlock.NO_BLUETOOTH -> LiveStartAction.NONE
        LiveStartBlock.PERMISSIONS ->
            if (askedThisProcess && !rationaleDue) LiveStartAction.OPEN_SETTINGS else LiveStartAction.ASK
        LiveStartBlock.BLUETOOTH_OFF -> LiveStartAction.TURN_ON_BLUETOOTH
      }
}
