package com.example.bluetoothtest

/**
 * Which rule fired. DATA, not prose, so a test can assert on it directly.
 */
enum class DisplayRank(val level: Int) {
    /** RULE 1. Beats everything.                                                     */
    KEY_CHANGED(1),
    /** RULE 2. Before any alias.                                                     */
    BLOCKED(2),
    /** RULE 3. Your own label for a contact.                                         */
    VERIFIED(3),
    /** RULE 3b. "Seen nearby, unconfirmed".                                          */
    RECOGNISED(4),
    /** RULE 4. Something it SAYS it is. Never more than a starting point.            */
    SELF_CLAIMED(5),
    /** RULE 4. A generated name.                                                     */
    GENERATED(6),
    /** RULE 5. Anonymous but available. Shown plainly rather than faked into a name. */
    HANDLE(7);
}
