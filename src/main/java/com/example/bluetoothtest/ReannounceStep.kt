package com.example.bluetoothtest

/**
 * Re-announcing an advertised set.
 *
 * While advertising, the running set is stopped; it is restarted after a short silence only
 * when no inbound link has been admitted.
 */
object ReannounceStep {

    data class Plan(val stopRunningSet: Boolean, val restartAfterSilence: Boolean)

    /**
     * Not advertising means no action; advertising with an admitted link stops the set without
     * restarting it.
     */
    fun plan(advertising: Boolean, linkAdmitted: Boolean): Plan = Plan(
        stopRunningSet = advertising,
        restartAfterSilence = advertising && !linkAdmitted,
    )
}
