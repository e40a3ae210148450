/*
 * Names the three kinds of automatic sync work: outbox, carried and pull.
 */
package com.example.bluetoothtest

enum class AutoSyncReason { OUTBOX, CARRIED, PULL }
