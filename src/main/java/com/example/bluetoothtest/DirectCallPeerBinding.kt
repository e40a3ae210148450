/*
 * Checks that a selected peer's direct route reaches the expected endpoint; requireBound wraps
 * check and makes a mismatch fail the call.
 */
package com.example.bluetoothtest

import android.util.Log

object DirectCallPeerBinding {
    enum class Result { BOUND, RELAYED, MISMATCH }

    /** A relayed route is not checked; a direct one must reach the expected endpoint. */
    fun check(routeCost: Int, link: NodeId, endpoint: NodeId): Result =
        if (routeCost > 0) Result.RELAYED else if (endpoint == link) Result.BOUND else Result.MISMATCH

    fun requireBound(
        selected: DiscoveryAnnouncement,
        link: NodeId,
        endpoint: NodeId,
        message: String,
        log: (String) -> Unit = ::logLine,
    ) {
        val result = check(selected.routeCost, link, endpoint)
        // Only debug builds log a mismatch, and the log is written before require throws, so the
        // line still appears for a failing call.
        if (BuildConfig.DEBUG && result == Result.MISMATCH) {
            log(
                "BENCHMARK call_peer_binding: result=mismatch " +
                    "| version=${if (selected.rotating) 5 else 2} | route=direct",
            )
        }
        // BOUND and RELAYED both pass; MISMATCH throws IllegalArgumentException carrying message.
        require(result != Result.MISMATCH) { message }
    }

    private fun logLine(line: String) {
        Log.i("BluetoothVideo", line)
    }
}
