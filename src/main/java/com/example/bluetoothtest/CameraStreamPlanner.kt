package com.example.bluetoothtest

/**
 * Ordered attempts at the capture session: the full request first, then with
 * the reference stream dropped, then with the preview dropped as well. Plans
 * with the same stream set are only tried once.
 */
object CameraStreamPlanner {
    fun plans(hasPreview: Boolean, hasReference: Boolean): List<CameraStreamPlan> =
        buildList {
            add(CameraStreamPlan("full", hasPreview, hasReference))
            if (hasReference) {
                add(CameraStreamPlan("without_reference", hasPreview, reference = false))
            }
            if (hasPreview) {
                add(CameraStreamPlan("without_preview", preview = false, reference = false))
            }
        }.distinctBy { it.preview to it.reference }

    /** First plan the predicate accepts, i.e. the richest supported one. */
    fun firstSupported(
        plans: List<CameraStreamPlan>,
        supported: (CameraStreamPlan) -> Boolean
    ): CameraStreamPlan? = plans.firstOrNull(supported)

    /**
     * Summary of what was asked and what survived capability checks, marked
     * as a capability failure when the two differ.
     */
    fun effectiveNote(requested: CameraStreamPlan, effective: CameraStreamPlan?): String =
        when {
            // None means even the last, smallest plan was rejected.
            effective == null -> "requested=${requested.streams} effective=none (unsupported)"
            // Data class equality includes the label, so equal streams under another label count
            // as a capability failure.
            effective == requested -> "requested=${requested.streams} effective=${effective.streams}"
            else ->
                "requested=${requested.streams} effective=${effective.streams} " +
                    "(capability failure: ${requested.streams} not supported)"
        }
}
