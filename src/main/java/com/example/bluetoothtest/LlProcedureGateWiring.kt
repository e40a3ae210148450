package com.example.bluetoothtest

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/** An admission counts as accepted when it ran immediately or was queued. */
internal val GateAdmission.accepted: Boolean
    get() = this == GateAdmission.IMMEDIATE_OK || this == GateAdmission.QUEUED

/**
 * The gate factory for a link: elapsed-realtime clock, delayed actions on the main looper,
 * logging under the `BluetoothVideo` tag, and the per-peer key derived from the address.
 */
internal fun newLinkGate(link: String, role: LeLinkRole, address: String?): LlProcedureGate =
    LlProcedureGate(
        link, role,
        SystemClock::elapsedRealtime,
        { delayMs, action -> Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMs) },
        {Log.i("BluetoothVideo",it)},
        peerKey = { AdaptivePhyMemory.peerKey(address) },
    )
