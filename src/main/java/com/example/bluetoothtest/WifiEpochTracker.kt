package com.example.bluetoothtest

/**
 * Tracks the running and the deferred epoch (-1 when there is none) and turns epoch boundaries
 * and periodic reconcile ticks into [Step]s, using [WifiEpochPlan] for the defer/restart decision.
 *
 *   - [onBoundary]: an epoch boundary at [boundaryEpoch] was observed.
 *   - [onReconcile]: a periodic check of the current epoch against the running one.
 */
class WifiEpochTracker {
    sealed interface Step {
        /** Restart the sessions at [toEpoch]. */
        data class Restart(val toEpoch: Long, val silenceMs: Long) : Step
        /** Keep the current sessions while a restart is deferred. */
        object Hold : Step
        /** Nothing to act on at this boundary. */
        object Reconcile : Step

        /** Keep running at [epoch]. */
        data class Run(val epoch: Long) : Step
    }

    /**
     * -1 marks "none"; the checks below treat any epoch >= 0 as set.
     */
    private var runningEpoch: Long = -1
    private var deferredToEpoch: Long = -1

    fun onBoundary(boundaryEpoch: Long, sessionsOpen: Boolean, admittedLinks: Int, silenceMs: Long): Step {
        // A pending deferral decides this boundary: hold while it still protects admitted links,
        // otherwise restart.
        if (deferredToEpoch >= 0) {
            // Hold only at the deferred epoch while links remain. Any other epoch, or no links
            // left, restarts and clears the deferral.
            if (boundaryEpoch == deferredToEpoch && admittedLinks > 0) return Step.Hold
            return restart(boundaryEpoch, silenceMs)
        }
        val runningEpoch = runningEpoch
        // Closed sessions or no running epoch pass null, so the plan ignores the boundary.
        // alreadyDeferred is false because a pending deferral returned above.
        val action = WifiEpochPlan.onBoundary(
            runningEpoch = runningEpoch.takeIf { sessionsOpen && it >= 0 },
            boundaryEpoch = boundaryEpoch,
            admittedLinks = admittedLinks,
            alreadyDeferred = false,
            silenceMs = silenceMs,
        )
        val step = when (action) {
            WifiEpochPlan.Action.Ignore -> Step.Reconcile
            is WifiEpochPlan.Action.Defer -> {
                // Recorded so later boundaries and reconciles take the deferral branches.
                deferredToEpoch = action.toEpoch
                Step.Hold
            }
            is WifiEpochPlan.Action.Restart -> restart(action.toEpoch, action.silenceMs)
        }
        return step
    }

    /** The periodic counterpart to [onBoundary], checking the [current] epoch. */
    fun onReconcile(current: Long, sessionsOpen: Boolean, admittedLinks: Int, silenceMs: Long): Step {
        if (deferredToEpoch >= 0) {
            if (!sessionsOpen) {
                // The sessions are gone: drop the deferral and adopt the current epoch.
                deferredToEpoch = -1
                runningEpoch = current
                return Step.Run(current)
            }
            if (admittedLinks == 0) {
                // No admitted links are left for the deferral to protect.
                return restart(current, silenceMs)
            }
            if (current != deferredToEpoch && current != runningEpoch) {
                // The epoch moved to neither the deferred nor the running one.
                return restart(current, silenceMs)
            }
            // The deferral still holds, so keep the old epoch: running 4, deferred 5, current 5
            // gives Run(4).
            return Step.Run(runningEpoch)
        }
        if (sessionsOpen && runningEpoch >= 0 && current != runningEpoch) {
            // Treat the change like a boundary; a hold keeps running at the current epoch.
            val verdict = onBoundary(
                boundaryEpoch = current, sessionsOpen = true,
                admittedLinks = admittedLinks, silenceMs = silenceMs,
            )
            // This onBoundary call may have recorded a deferral, so the next reconcile takes the
            // deferral branch.
            return if (verdict == Step.Hold) Step.Run(runningEpoch) else verdict
        }
        // With no open sessions or no running epoch, the current epoch is simply adopted.
        runningEpoch = current
        return Step.Run(current)
    }

    /**
     * Only clears the deferral. runningEpoch stays unchanged until a reconcile adopts the new
     * epoch.
     */
    private fun restart(toEpoch: Long, silenceMs: Long): Step {
        deferredToEpoch = -1
        return Step.Restart(toEpoch, silenceMs)
    }

    /** Drops any pending deferral. */
    fun onSessionsClosed() {
        deferredToEpoch = -1
    }

    val running: Long get() = runningEpoch
    val deferred: Long get() = deferredToEpoch
}
