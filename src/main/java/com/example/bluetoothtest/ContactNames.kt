package com.example.bluetoothtest

object ContactNames {
    /**
     * Validates and normalizes input under the shared label rules.
     */
    fun check(input: String): ContactNameCheck {
        // Blank input is classified before normalization, so normalize never sees it.
        if (input.isBlank()) return ContactNameCheck.Blank

        // Normalize rejects input by throwing IllegalArgumentException; its message becomes the
        // reason.
        return try {
            ContactNameCheck.Valid(LabelText.normalize(LabelKind.PERSON_NAME, input))
        } catch (error: IllegalArgumentException) {
            ContactNameCheck.Invalid(error.message ?: "invalid")
        }
    }

    /**
     * The value a naming field should start from: the contact's own
     * label, else what the counterpart shared this session.
     */
    fun suggestion(saved: String?, sharedBySession: String?): String {
        // A saved non-blank label is returned as is, without re-checking.
        saved?.takeIf { it.isNotBlank() }?.let { return it }
        // A shared name must pass the same check; a null or invalid one yields "".
        return (check(sharedBySession ?: "") as? ContactNameCheck.Valid)?.name.orEmpty()
    }

    /**
     * Unnamed entries sort last, then by title ignoring case; the fingerprint breaks ties.
     */
    fun sorted(contacts: List<ContactEntry>): List<ContactEntry> =
        contacts.sortedWith(
            compareBy<ContactEntry> { it.name.isBlank() }
                .thenBy { it.title.lowercase() }
                .thenBy { it.fingerprintHex }
        )
}
