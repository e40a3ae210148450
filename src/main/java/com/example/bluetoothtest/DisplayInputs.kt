package com.example.bluetoothtest

/**
 * Everything the resolver is allowed to look at, and nothing it is not.
 */
data class DisplayInputs(
    val handle: String,

    /** The generated name, or null when there is none. */
    val generatedName: String? = null,

    /** Whether a generated name may be shown. */
    val generatedNamesEnabled: Boolean = true,

    /** RULE 1. */
    val keyChangedContactLabel: String? = null,

    /** RULE 2. */
    val blocked: Boolean = false,

    /** RULE 3. */
    val verifiedLabel: String? = null,

    val verification: VerificationBasis = VerificationBasis.SCANNED,

    /** RULE 3b. */
    val recognisedLabel: String? = null,

    /** RULE 4. */
    val claimedName: String? = null,

    /** Advisory, alongside RULE 4. Never a substitute. */
    val imitation: DisplayWarning? = null,

    /** Preferred title under RULE 2. */
    val blockedLabel: String? = null,
)
