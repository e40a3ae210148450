package com.example.bluetoothtest

import java.util.UUID

/**
 * Fallback ladder for hardware-filtered scans (see [ScanFilterStage]). Holds the current stage
 * and decides, as pure functions, whether to probe, move filtering into software, or revert to
 * hardware filtering.
 */
object ScanFilterFallback {

    /** What the caller should do next with the scan filter stage. */
    enum class Step {
        /** Nothing to do (disabled, healthy, or no probe verdict calls for a change). */
        NONE,
        /** Filtered results went silent with the screen on and no probe has run yet: probe. */
        PROBE,
        /** The probe confirmed the hardware filter is not delivering: filter in software. */
        SWITCH_TO_SOFTWARE,
        /** Software filtering is active while the screen is off: go back to hardware filtering. */
        REVERT_TO_FILTERED,
    }

    /** Current filter stage; volatile so updates are visible across threads. */
    @Volatile
    var stage: ScanFilterStage = ScanFilterStage.FILTERED

    /** True while the stage is [ScanFilterStage.SOFTWARE]. */
    fun softwareFiltering(): Boolean = stage == ScanFilterStage.SOFTWARE

    /** Whether software filtering applies: either the scanner option asks for it or the current
     *  stage is [ScanFilterStage.SOFTWARE]. */
    fun softwareFor(scannerOption: Boolean): Boolean =
        scannerOption || softwareFiltering()

    /**
     * Whether [serviceUuids] contains [wanted], or [compact] when one is given. A null list never
     * matches.
     */
    fun matchesService(serviceUuids: List<UUID>?, wanted: java.util.UUID, compact: java.util.UUID? = null): Boolean {
        // A null list is treated as "no services advertised", so it never matches.
        if (serviceUuids == null) return false
        for (u in serviceUuids) {
            // The compact UUID is only compared when one is given, so a null compact never matches
            // a result.
            if (u == wanted || (compact != null && u == compact)) return true
        }
        return false
    }

    /**
     * Next step of the fallback ladder.
     *  - Disabled: nothing to do.
     *  - Software stage: revert to filtered when the screen is off, otherwise nothing.
     *  - Filtered stage: only with the screen on and [staleWithUnexplainedSilence] does [probe]
     *    matter — null asks for a probe, true switches to software, false does nothing.
     */
    fun nextStep(
        enabled: Boolean,
        stage: ScanFilterStage,
        screenOn: Boolean,
        staleWithUnexplainedSilence: Boolean,
        probe: Boolean?,
    ): Step = when {
        // Disabled is checked first, so a disabled ladder never reverts, even while stuck in the
        // software stage.
        !enabled -> Step.NONE
        // The software stage is checked before staleness and probe, so turning the screen off
        // always reverts, whatever the probe said.
        stage == ScanFilterStage.SOFTWARE && !screenOn -> Step.REVERT_TO_FILTERED
        stage == ScanFilterStage.SOFTWARE -> Step.NONE
        // In the filtered stage, screen off or no unexplained silence means the probe verdict is
        // ignored entirely.
        !screenOn || !staleWithUnexplainedSilence -> Step.NONE
        // Null means no probe has run. A false verdict falls through to NONE, so the stage stays
        // filtered.
        probe == null -> Step.PROBE
        probe -> Step.SWITCH_TO_SOFTWARE
        else -> Step.NONE
    }
}
