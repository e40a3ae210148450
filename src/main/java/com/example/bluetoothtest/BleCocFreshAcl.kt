package com.example.bluetoothtest

/**
 * Decides whether an LE CoC connect should start on a fresh ACL, and performs the
 * release-and-wait: the control GATT is closed and its link is awaited DOWN (bounded)
 * before the caller connects again.
 */
object BleCocFreshAcl {
    /** Upper bound on waiting for the ACL disconnect callback before connecting anyway. */
    const val ACL_DOWN_WAIT_MS = 2_000L

    /**
     * Pure decision: the per-device default, unless the `coc_fresh_acl` extra overrides it
     * (`true` = force on, `false` = force off). Null = untuned = pure per-fingerprint default
     * (true only for `le_coc_eatt_stranded_channels` devices).
     */
    fun enabledFor(fingerprint: DeviceTraits, override: Boolean?): Boolean =
        override ?: DeviceFamilyPolicy.leCocEattStrandedChannels(fingerprint)

    /** The live gate: [enabledFor] against the current fingerprint + the latched extra. */
    fun enabled(): Boolean = enabledFor(DeviceTraits.current(), DebugTunables.cocFreshAcl)

    /**
     * Close the control GATT and wait for its link to be confirmed DOWN, so the caller's
     * following connect runs on fresh signaling. The close is issued first, then the link-down
     * is awaited on [watch], bounded by [ACL_DOWN_WAIT_MS]. Always reports the wait as a
     * `BENCHMARK coc_fresh_acl` line including whether the ACL actually confirmed down.
     *
     * When [mayBlock] is false the wait is skipped and the log line says so.
     *
     * [watch] is released either way. Pure given its [nowNs]/[closeControl]/[log] seams, so the
     * wait gate is testable off-device.
     *
     * @return true when the ACL down was confirmed, false otherwise.
     */
    internal fun releaseControlAndAwaitAclDown(
        watch: AclDownWatch,
        closeControl: () -> Unit,
        nowNs: () -> Long,
        log: (String) -> Unit,
        owner: String,
        mayBlock: Boolean = true,
    ): Boolean {
        // Taken before the close, so waitedMs covers the close call as well as the wait.
        val startedNs = nowNs()
        // A throwing close must not skip the wait or the release of the watch.
        runCatching { closeControl() }
        try {
            // When mayBlock is false, await is never called and aclDown is false. An await that
            // throws also counts as not confirmed.
            val aclDown = mayBlock && runCatching { watch.await(ACL_DOWN_WAIT_MS) }.getOrDefault(false)
            // Nanoseconds to whole milliseconds, e.g. 1_500_000_000 ns logs waitedMs=1500.
            log(
                "BENCHMARK coc_fresh_acl: owner=$owner | " +
                    "waitedMs=${(nowNs() - startedNs) / 1_000_000} | aclDown=$aclDown" +
                    if (mayBlock) "" else " | skipped=main-thread",
            )
            return aclDown
        } finally {
            // Runs even if the log call throws. A failing release is swallowed so it cannot
            // replace the result or the original exception.
            runCatching { watch.release() }
        }
    }
}
