package com.example.bluetoothtest

/**
 * The "is this the person we are dialling?" rule. A sighting is *this* person when it names
 * our identity key or, when contact/address matching is on, their contact stem or address.
 * [matches] also reports which clause matched.
 */
object DialPersonMatch {
    /** The default for [matches]'s `on`: whether contact-stem and address matching is allowed.
     *  Only DEBUG builds can switch it off; in release builds the setter always keeps it true
     *  (the `!BuildConfig.DEBUG` factor in the setter). */
    @Volatile
    var enabled: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /** Which clause of [matches] recognised the sighting. */
    enum class By { KEY, CONTACT, ADDRESS }

    /**
     * The peer a dial is FOR: its key, contact stem and address. [contactPrefix]/[address]
     * may be null when they are not known.
     */
    data class Target(val key: String, val contactPrefix: String?, val address: String?)

    /**
     * The dial-time predicate as a pure function of plain Strings: a sighting is of the target
     * when it names their key; when [on], also when it names their contact stem or address
     * (case-insensitively). Null when there is no target or no clause matches.
     */
    fun matches(
        target: Target?,
        sightingKey: String,
        sightingContactPrefix: String?,
        sightingAddress: String?,
        on: Boolean = enabled,
    ): By? {
        if (target == null) return null // not dialling: nothing of ours to match
        return when {
            // The key clause comes before the `on` check, so a key match counts even when contact
            // and address matching is off.
            sightingKey == target.key -> By.KEY
            // With `on` false, only the key can match, so a contact or address agreement returns
            // null here.
            !on -> null
            // Contact is tried before address, so a sighting naming both reports CONTACT. A null
            // on either side never matches, so two unknown stems are not equal.
            target.contactPrefix != null
                && sightingContactPrefix != null
                && target.contactPrefix.equals(sightingContactPrefix, ignoreCase = true) -> By.CONTACT
            target.address != null
                && sightingAddress != null
                && target.address.equals(sightingAddress, ignoreCase = true) -> By.ADDRESS
            else -> null
        }
    }
}
