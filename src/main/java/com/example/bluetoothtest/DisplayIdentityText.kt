package com.example.bluetoothtest

/**
 * The fixed texts the resolver and the warnings use, in one place.
 */
object DisplayIdentityText {

    /** The shared tail for every unverified name, generated or claimed. */
    const val NOT_VERIFIED = "not verified"

    /** RULE 3b's qualifier. */
    const val SEEN_NEARBY = "seen nearby, unconfirmed"

    /** RULE 3's subtitle when the key was checked by code. */
    const val CHECKED_BY_CODE = "Checked by code"

    /** The subtitle under a generated name. */
    const val NEARBY_PHONE = "Nearby phone"

    /**
     * Qualifier under a claimed name. The spoken label writes this phrase out itself, so changing
     * this value leaves TalkBack unchanged.
     */
    const val CALLS_ITSELF = "calls itself"

    const val BLOCKED = "Blocked"

    /**
     * This is a when expression with no else branch, so a new DisplayWarning kind will not compile
     * until it has a text here. A count of 3 and the name "Sam" give "3 people nearby call
     * themselves Sam".
     */
    fun warningText(warning: DisplayWarning): String = when (warning) {
        is DisplayWarning.KeyChanged ->
            "This phone claims to be ${warning.contactLabel} but its key is different from the " +
                "one you checked. Someone may be pretending to be ${warning.contactLabel}."

        is DisplayWarning.NotYourContact ->
            "Not your contact ${warning.contactLabel}. If ${warning.contactLabel} has a new " +
                "phone, scan their code again in person."

        is DisplayWarning.SaysTheyAre ->
            "Says they are ${warning.contactLabel}. The app will check when you answer."

        DisplayWarning.SameAsYourName ->
            "This name is the same as yours."

        DisplayWarning.LooksLikeGeneratedName ->
            "This name looks like a generated name."

        is DisplayWarning.SeveralCallThemselves ->
            "${warning.count} people nearby call themselves ${warning.name}"
    }
}
