package com.example.bluetoothtest

/**
 * Applies the rules in order; the first one that fires decides the identity.
 */
object DisplayIdentityResolver {

    fun resolve(input: DisplayInputs): DisplayIdentity {
        // A generated name counts only when generated names are enabled;
        // otherwise the handle stands in for it.
        val generated = input.generatedName?.takeIf { input.generatedNamesEnabled }
        // Without a shown generated name, the handle stands in, e.g. "h1 - not verified" under a
        // claimed name.
        val nearby = generated ?: input.handle
        val tilde = DisplayMark.TILDE
        val none = DisplayMark.NONE

        // ---- RULE 1: KEY CHANGED ------------------------------------------
        input.keyChangedContactLabel?.let { foil ->
            val title = "Not $foil"
            // This returns before the blocked check, so a blocked peer whose key changed still
            // shows the warning. For a foil "Ana", the title reads "Not Ana".
            return DisplayIdentity(
                rank = DisplayRank.KEY_CHANGED,
                title = title,
                titleNote = null,
                subtitle = input.handle,
                mark = DisplayMark.WARNING,
                warning = DisplayWarning.KeyChanged(foil),
                speech = "Warning. $title. This phone claims to be $foil but has a different key.",
            )
        }

        // ---- RULE 2: BLOCKED ----------------------------------------------
        // Before any alias.
         if (input.blocked) {
            // Blank labels are skipped. Blocked titles fall back from blockedLabel to
            // verifiedLabel, then to the handle.
            val shown = input.blockedLabel?.takeIf { it.isNotBlank() } ?: input.verifiedLabel?.takeIf { it.isNotBlank() } ?: input.handle
            return DisplayIdentity(
                rank = DisplayRank.BLOCKED,
                title = shown,
                titleNote = null,
                subtitle = DisplayIdentityText.BLOCKED,
                mark = DisplayMark.BLOCKED,
                warning = null,
                speech = "$shown, blocked",
            )
        }

        // ---- RULE 3: VERIFIED BY A LOCAL CONTACT ALIAS --------------------
          input.verifiedLabel?.let { alias ->
            val byCode = input.verification == VerificationBasis.CHECKED_BY_CODE
            // Any basis other than CHECKED_BY_CODE gets the full shield and is spoken as verified
            // in person.
            return DisplayIdentity(
                rank = DisplayRank.VERIFIED,
                title = alias,
                titleNote = null,
                // "Checked by code" carries the weaker basis.
                subtitle = if (byCode) DisplayIdentityText.CHECKED_BY_CODE else null,
                mark = if (byCode) DisplayMark.SHIELD_OUTLINE else DisplayMark.SHIELD,
                warning = null,
                speech =
                if (byCode) "$alias, checked by code, not scanned in person"
                else "$alias, verified in person",
            )
        }

        // ---- RULE 3b: RECOGNISED (NEARBY BEFORE, NOT CONFIRMED) -------------
        // Deliberately NOT the shield.
        input.recognisedLabel?.let { name ->
            return DisplayIdentity(
                rank = DisplayRank.RECOGNISED,
                title = name,
                titleNote = DisplayIdentityText.SEEN_NEARBY,
                subtitle = null,
                mark = DisplayMark.NONE,
                warning = null,
                speech = "$name, ${DisplayIdentityText.SEEN_NEARBY}",
            )
        }

        // ---- RULE 4: CLAIMED NAME (never verified) --------------------------
        // Marked with a tilde; the spoken label says "not verified" because
        // TalkBack has no glyph to speak.
        input.claimedName?.takeIf { it.isNotBlank() } ?.let { name ->
            return DisplayIdentity(
                rank = DisplayRank.SELF_CLAIMED,
                title =  name ,
                titleNote = DisplayIdentityText.CALLS_ITSELF,
                subtitle = "$nearby - ${DisplayIdentityText.NOT_VERIFIED}",
                mark = tilde,
                warning = input.imitation,
                speech = "calls itself $name, ${DisplayIdentityText.NOT_VERIFIED}",
            )
        }

        // ---- RULE 4: GENERATED NAME (never verified) ------------------------
        generated?.let {
            // A generated value is set only when generated names are enabled, so nearby is the
            // generated name here.
            return DisplayIdentity(
                rank = DisplayRank.GENERATED,
                title =  nearby ,
                titleNote = null,
                subtitle = DisplayIdentityText.NEARBY_PHONE,
                mark = none,
                warning = null,
                speech = "$it, ${DisplayIdentityText.NEARBY_PHONE}, ${DisplayIdentityText.NOT_VERIFIED}",
            )
        }

        // ---- RULE 5: ANONYMOUS BUT AVAILABLE --------------------------------
        // No glyph.
        return DisplayIdentity(
            rank = DisplayRank.HANDLE,
            title = input.handle,
            titleNote = null,
            subtitle = null,
            mark = none,
            warning = null,
            speech = input.handle,
        )
    }
}
