package com.example.bluetoothtest

/**
 * Checks run in priority order and the first match wins, so a contact match hides own-name,
 * generated-name and several-devices warnings.
 */
object ImitationCheck {

    /**
     * @param otherVisibleClaims what other visible devices claim for themselves
     * @param afterReveal picks [DisplayWarning.NotYourContact] over [DisplayWarning.SaysTheyAre]
     *   when the claimed name matches a saved contact
     */
    fun evaluate(
        claimed: String,
        contacts: Collection<ContactNames>,
        ownName: String?,
        generatedNames: Collection<String>,
        otherVisibleClaims: Collection<String>,
        afterReveal: Boolean,
        table: ConfusableTable = Confusables.table,
    ): DisplayWarning? {
        // A blank claim gets no warning because there is nothing to compare.
        if (claimed.isBlank()) return null

        // a saved contact using this name
        contacts.firstOrNull { contact ->
            NameTextRules.sameReading(claimed, contact.label, table) ||
                (contact.lastClaimedName != null &&
                    NameTextRules.sameReading(claimed, contact.lastClaimedName, table))
        }?.let { contact ->
            return if (afterReveal) DisplayWarning.NotYourContact(contact.label)
            else DisplayWarning.SaysTheyAre(contact.label)
        }

        // reuses your own name
        if (ownName != null && NameTextRules.sameReading(claimed, ownName, table)) {
            return DisplayWarning.SameAsYourName
        }

        // matches one of the generated names or looks like one
        if (generatedNames.any { NameTextRules.sameReading(claimed, it, table) } ||
            NameTextRules.looksLikeGeneratedName(claimed, table = table)
        ) {
            return DisplayWarning.LooksLikeGeneratedName
        }

        // is this one of several visible devices all calling themselves that?
        val sameNameCount = otherVisibleClaims.count { claim ->
            NameTextRules.sameReading(claimed, claim, table)
        }
        // The count excludes this device, so one other matching claim is enough to warn.
        if (sameNameCount >= 1) {
            // Adding one counts the claimant itself; two other devices claiming the same name give
            // a count of 3.
            return DisplayWarning.SeveralCallThemselves(count = sameNameCount + 1, name = claimed)
        }

        return null
    }

    data class ContactNames(
        val label: String,
        val lastClaimedName: String? = null,
    )
}
