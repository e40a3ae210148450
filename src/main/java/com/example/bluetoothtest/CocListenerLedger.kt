package com.example.bluetoothtest

import android.bluetooth.BluetoothServerSocket
import android.util.Log

/**
 * Process-wide registry of open LE CoC listeners; logs the open count on every open and close.
 */
internal object CocListenerLedger {
  private val ledger = ListenerLedger()

  /** Records an opened LE CoC listener and logs its PSM (-1 when unreadable). */
  fun opened(owner: String, listener: BluetoothServerSocket) {
    val open = ledger.opened(listener)
    // runCatching turns any failure to read the PSM into -1, so logging never aborts the open.
    val psm = runCatching { listener.psm }.getOrDefault(-1)
    Log.i(
      "BluetoothVideo",
      "LE CoC listener opened: owner=$owner | psm=$psm | open=$open | openedTotal=${ledger.openedTotal}",
    )
  }

  /** Records a closed listener; logs only when the ledger knew the listener. */
  fun closed(owner: String, listener: BluetoothServerSocket) {
    // When ledger.closed returns false, nothing is logged, for example on a repeated close.
    if (!ledger.closed(listener)) return
    Log.i(
      "BluetoothVideo",
      "LE CoC listener closed: owner=$owner | open=${ledger.openCount} | openedTotal=${ledger.openedTotal}",
    )
  }
}
