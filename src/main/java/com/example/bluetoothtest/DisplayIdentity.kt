package com.example.bluetoothtest

data class DisplayIdentity(
    val rank: DisplayRank,
    val title: String,
    /** Optional note shown after the title. */
    val titleNote: String?,
    val subtitle: String?,
    val mark: DisplayMark,
    val warning: DisplayWarning?,
    val speech: String,
) {
    /** The title, when it is a self-claimed name. */
    val claimedName: String?
        get() = title.takeIf { rank == DisplayRank.SELF_CLAIMED }

    /** Title and note as plain text. */
    val plain: String
        get() = titleNote?.let { "$title, $it" } ?: title
}

/**
 * Screens render [DisplayIdentity], not a [PeerLabel]. Compute it once where the
 * UI has what it takes to compute it, and pass the whole identity downward.
 */
fun PeerLabel.display(

    /** The generated name, if one is available. */
    generatedName: String? = null,

    /** Whether generated names may be shown at all. */
    generatedNamesEnabled: Boolean = NamingFeatures.generatedNamesOn(),

    /** The contact name was seen nearby but is not confirmed. */
    recognised: Boolean = false,

    /** The peer is blocked. */
    blocked: Boolean = false,

    /** The contact whose key no longer matches. Beats everything. */
    keyChangedContactLabel: String? = null,

    /** How far verification reaches, for the glyph's wording. */
    verification: VerificationBasis = VerificationBasis.SCANNED,

    /** Shown only as a distrusted note beside a claimed name. */
    imitation: DisplayWarning? = null,
): DisplayIdentity {
    // A recognised contact name goes only to recognisedLabel, so it can never reach RULE 3 and
    // never earns the shield.
    val claimed = if (nameKind == PeerLabel.NameKind.CONTACT && recognised) name else null
    // Every contact name becomes the preferred blocked title, whether or not it is recognised.
    val label = if (nameKind == PeerLabel.NameKind.CONTACT) name else null
    val self = if (nameKind == PeerLabel.NameKind.SELF_NAMED) name else null
    // A contact name lands in exactly one of verifiedLabel or recognisedLabel; recognised picks
    // which.
    val contact = if (nameKind == PeerLabel.NameKind.CONTACT && !recognised) name else null

    return DisplayIdentityResolver.resolve(
        DisplayInputs(
            handle = handle,
            generatedName = generatedName,
            generatedNamesEnabled = generatedNamesEnabled,
            keyChangedContactLabel = keyChangedContactLabel,
            blocked = blocked,
            verifiedLabel = contact,
            verification = verification,
            recognisedLabel = claimed,
            claimedName = self,
            imitation = imitation,
            blockedLabel = label,
        ),
    )
}
