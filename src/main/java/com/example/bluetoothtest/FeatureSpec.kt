package com.example.bluetoothtest

data class FeatureSpec(
    val id: String,
    val prefKey: String?,
    val defaultEnabled: Boolean,
    val benchmarkExtra: String?,
    val titleRes: Int = 0,
    val descriptionRes: Int = 0,
    val iconRes: Int = 0,
    /** Tile group on the Settings screen. */
    val group: String = GROUP_GENERAL,
    /** Ids this feature depends on; a feature cannot depend on itself. */
    val dependsOn: List<String> = emptyList(),
    /** Phone-side self-test for this feature, or none. */
    val phoneTest: String? = null,
    /** Further extra names that also mean this feature. */
    val extraAliases: List<String> = emptyList(),
    val benchmarkDefault: Boolean = false,
    val extraInAnyDebugLaunch: Boolean = false,
    val advancedOnly: Boolean = false,
) {
    /** No stored choice, so not user-toggleable. */
    val constant: Boolean get() = prefKey == null

    /** Every extra name that spells this feature, canonical name first. */
    val extraNames: List<String> get() = listOfNotNull(benchmarkExtra) + extraAliases

    /**
     * Checks run at construction, so an invalid spec fails when it is declared. For example,
     * "dark_mode" passes but "DarkMode" or "2fa" fails.
     */
    init {
        require(ID_PATTERN.matches(id)) { "Feature id must be snake_case: $id" }
        // A null key marks a constant feature, while a blank key is rejected.
        require(prefKey == null || prefKey.isNotBlank()) {
            "Feature $id needs a preference key or none"
        }
        require(id !in dependsOn) { "Feature $id cannot depend on itself" }
        // Constant features have no stored choice, so they get no Settings row and no
        // advanced-only gate.
        require(prefKey != null || titleRes == 0) {
            "Constant feature $id cannot have a Settings row"
        }
        require(prefKey != null || !advancedOnly) {
            "Constant feature $id has no stored choice to gate"
        }
        // Aliases require a canonical extra because extraNames lists it first.
        require(extraAliases.isEmpty() || benchmarkExtra != null) {
            "Feature $id has aliases but no extra"
        }
    }

    companion object {
        const val GROUP_GENERAL = "general"
        private val ID_PATTERN = Regex("[a-z][a-z0-9_]*")
    }
}
