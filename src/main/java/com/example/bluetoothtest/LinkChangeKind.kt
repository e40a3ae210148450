package com.example.bluetoothtest

/**
 * A kind of link change that can be rolled back; [key] names it in the
 * rollback memory's keys.
 */
enum class LinkChangeKind(val key: String) {
    /**
     * These keys are part of stored entry keys; renaming one orphans existing entries.
     */
    MTU("mtu"),
    PHY("phy"),
    PRIORITY("prio"),
}
