package com.example.bluetoothtest

/** Every LE CoC client channel opens on a fresh ACL: read the PSM, then close GATT before the
 * socket connects. */
internal data object FreshAclLeCocClient : DevicePolicyEffect {
    /**
     * Human-readable summary of this policy effect.
     */
    override fun describe() = "LE CoC client connects on a fresh ACL (PSM read, GATT closed first)"
}
