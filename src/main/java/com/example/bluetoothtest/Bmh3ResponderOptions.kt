package com.example.bluetoothtest

/** Optional responder behaviour beyond the mode and known contact tags. */
class Bmh3ResponderOptions(
    val mode: Bmh3ResponderMode = Bmh3ResponderMode.EVERYONE,
    val tagChecks: List<Bmh3ContactTag> = emptyList(),
    val opening: ByteArray? = null,
    val replayCache: Bmh3ReplayCache? = null,
    val beforeReply: (knownTagMatched: Boolean) -> Unit = { },
    val admitInitiator: (claimed: Bmh3Peer, knownTagMatched: Boolean) -> Boolean = { _, _ -> true },
    val acceptBmh2: Boolean = true,
    /** Source of ephemerals and nonces. */
    val entropy: Bmh3Entropy = SecureBmh3Entropy,
    /** Identity presented to strangers; may be null. */
    val strangerIdentity: SigningIdentity? = null,
    val log: (String) -> Unit = { }
) {
    // Unlike the other options, this can be replaced after construction; by default it yields
    // null.
    var relaySeek: () -> Int? = { null }
}
