package com.example.bluetoothtest

/** Rethrows the readiness watcher's first-read failure. */
internal fun FirstReadThrower(first: RelayChildWatch.First): Nothing =
    throw (first as RelayChildWatch.First.Failed).error
