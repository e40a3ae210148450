package com.example.bluetoothtest

import android.util.Log

/** The process-wide adapter-state relay; [core] holds the epoch, the edges and the crash-loop signal. */
object BluetoothEpoch {
    val core: BluetoothEpochCore = BluetoothEpochCore(
        timer = HandlerScanTimer(),
        log = { runCatching { Log.i("BluetoothVideo", it) } },
    )
}
