package com.example.bluetoothtest

/**
 * Record-type sets used when planning a hop's capabilities.
 */
internal object HopRecordTypes {

    /**
     * Record types that are passed through a hop rather than treated as hop
     * content.
     */
    val PASS: Set<SecureRecordType> = setOf(
        SecureRecordType.ROUTE_CONTROL,
        SecureRecordType.ROUTE_CONTROL_ACK,
        SecureRecordType.END_TO_END_HANDSHAKE,
    )

    /**
     * The content record types a hop carries for the given role.
     */
    fun content(role: HopCapsPlan.HopRole): Set<SecureRecordType> = when (role) {
        // Both stream roles also carry mesh envelopes, while relay roles carry only end-to-end
        // content. The `when` has no else, so a new role must be placed here before it compiles.
        HopCapsPlan.HopRole.STREAM_PARENT,
        HopCapsPlan.HopRole.STREAM_CHILD,
        -> setOf(SecureRecordType.MESH_ENVELOPE, SecureRecordType.END_TO_END_CONTENT)
        HopCapsPlan.HopRole.RELAY_UPSTREAM,
        HopCapsPlan.HopRole.RELAY_DOWNSTREAM,
        -> setOf(SecureRecordType.END_TO_END_CONTENT)
    }
}
