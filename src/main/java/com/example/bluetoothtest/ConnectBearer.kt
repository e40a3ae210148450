package com.example.bluetoothtest

/**
 * A live link: the IPv4 address and port the connect is addressed to.
 */
data class ConnectBearer(
    val ipv4: ByteArray,
    val port: Int,
) : AttemptEffect {
    // The address array compares by identity, as a generated data-class equals does.
    override fun equals(other: Any?): Boolean =
        this === other || (other is ConnectBearer && ipv4 === other.ipv4 && port == other.port)

    /**
     * Identical arrays always have equal contents, so hashing by content stays consistent with the
     * identity equals.
     */
    override fun hashCode(): Int = 31 * ipv4.contentHashCode() + port

    /**
     * Prints the address bytes instead of the array's identity.
     */
    override fun toString(): String = "ConnectBearer(ipv4=${ipv4.contentToString()}, port=$port)"
}
