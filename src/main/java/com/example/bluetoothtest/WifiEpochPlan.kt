package com.example.bluetoothtest

/**
 * What to do when an epoch boundary is seen: [Action.Ignore] when nothing is running or the epoch
 * did not change, [Action.Defer] while links are admitted and no deferral is pending, otherwise
 * [Action.Restart].
 */
object WifiEpochPlan {
    sealed interface Action {
        object Ignore : Action
        data class Restart(val toEpoch: Long, val silenceMs: Long) : Action
        data class Defer(val toEpoch: Long) : Action
    }

    fun serviceName(epoch: Long): String = WifiKeys.widerServiceName(epoch)

    fun onBoundary(
        runningEpoch: Long?,
        boundaryEpoch: Long,
        admittedLinks: Int,
        alreadyDeferred: Boolean,
        silenceMs: Long,
    ): Action {
        // A null running epoch means nothing is running.
        if (runningEpoch == null) return Action.Ignore
        if (boundaryEpoch == runningEpoch) return Action.Ignore
        // Defer only once: with a deferral already pending, admitted links no longer delay the
        // restart.
        val action = if (admittedLinks > 0 && !alreadyDeferred) Action.Defer(boundaryEpoch)
        else Action.Restart(boundaryEpoch, silenceMs)
        return action
    }
}
