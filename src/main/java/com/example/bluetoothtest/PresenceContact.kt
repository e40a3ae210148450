package com.example.bluetoothtest

/**
 * One contact's presence facts.
 */
class PresenceContact(
    val nodeId: NodeId,
    /**
     * Whether this contact may see our presence.
     */
    val visibleToThem: Boolean = false,
    /**
     * The vault generation this peer's current leases were delivered under;
     * 0 if never.
     */
    val deliveredGeneration: Long = 0,
    val presence: ContactPresence? = null,
    /**
     * Whether the owner has answered the visibility question for this peer.
     */
    val answered: Boolean = visibleToThem,
) {
    init {
        // answered defaults to visibleToThem, so passing only visibleToThem = true counts as
        // answered. A yes with answered = false is refused.
        require(answered || !visibleToThem) { "A yes is an answer" }
    }

    /**
     * The visibility answer, or null while unanswered.
     */
    val answer: Boolean? get() = if (answered) visibleToThem else null
}
