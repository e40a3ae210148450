@file:JvmName("LinkChangeRollbackKt")

package com.example.bluetoothtest

/** GATT disconnect statuses treated as link faults. */
val LINK_FAULT_STATUSES = setOf(8, 34, 35, 42, 62, 133, 147)

/** Classifies a link drop by its status, time since connect and recent link changes. */
fun classifyLinkDrop(
    status: Int,
    msSinceConnect: Long,
    changes: List<RecordedChange>,
    lostAtMs: Long,
    // Silence before the drop, compared against the supervision timeout.
    silentMs: Long? = null,
    supervisionMs: Int? = null,
    changeWindowMs: Long = 5_000L
): LinkDropClass {
    // Non-fault statuses are clean before any timing or change check.
    if (status !in LINK_FAULT_STATUSES) return LinkDropClass.CLEAN
    // A drop with status 62 or 133 within the first second belongs to setup.
    if ((status == 62 || status == 133) && msSinceConnect in 0..1_000L) return LinkDropClass.SETUP_OR_SCHEDULING
    return when {
        status == 35 || status == 42 -> LinkDropClass.PROCEDURE_RACE
        status == 8 &&
            silentMs != null && supervisionMs != null &&
            silentMs in (supervisionMs - 600L)..(supervisionMs + 1_500L) ->
            LinkDropClass.SUPERVISION_TIMEOUT
        // Checked after the supervision test, so a status 8 that fits the timeout is never blamed
        // on a change.
        changes.any { lostAtMs - it.atMs in 0..changeWindowMs } &&
            (status == 8 || status == 34) -> LinkDropClass.PROCEDURE_RACE
        else -> LinkDropClass.OTHER_FAULT
    }
}
