package com.example.bluetoothtest

/**
 * Stable, log-facing classification of a CoC connect failure; [retrySamePsm] tells whether one
 * retry on the same PSM is worthwhile.
 */
enum class CocFailureKind(val label: String, val retrySamePsm: Boolean) {
    /**
     * Only STALE_PSM and SECURITY_MISMATCH opt out of a same-PSM retry; every other kind, OTHER
     * included, allows one.
     */
    STALE_PSM("stale_psm", retrySamePsm = false),

    CAPACITY("peer_capacity", retrySamePsm = true),

    TIMEOUT("timeout", retrySamePsm = true),

    SECURITY_MISMATCH("security_mismatch", retrySamePsm = false),

    ACL_FAILURE("acl_failure", retrySamePsm = true),

    LOCAL_STACK("local_stack", retrySamePsm = true),

    OTHER("other", retrySamePsm = true);
}
