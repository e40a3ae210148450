package com.example.bluetoothtest

const val PREF_ADVANCED_SETTINGS = "advanced_settings"

/**
 * Central resolver for debug surfaces and benchmark opt-ins.
 *
 * Precedence:
 * 1. A benchmark launch uses each feature's extras directly, falling back to
 *    the feature's benchmark default.
 * 2. Debug-build launches honor the extras of features that allow them in any
 *    debug launch.
 * 3. Features with a preference key use the stored preference; advanced-only
 *    features do so only when advanced settings are enabled.
 * 4. Everything else falls back to the feature's default.
 */
object FeatureCatalog {
    private val specs = linkedMapOf<String, FeatureSpec>()

    /**
     * Replaced as a whole, so readers never see a partly resolved snapshot.
     */
    @Volatile
    var current: FeatureSnapshot = FeatureSnapshot.EMPTY
        private set

    @Volatile
    private var lastLaunch = Launch()

    @Synchronized
    fun register(spec: FeatureSpec) {
        val existing = specs[spec.id]
        if (existing != null) {
            // Registering an identical spec again does nothing. A differing spec with the same id
            // throws.
            require(existing == spec) {
                "Feature ${spec.id} is already registered with different settings"
            }
            return
        }
        val prefKey = spec.prefKey
        if (prefKey != null) {
            // Each preference key may belong to only one feature.
            specs.values.firstOrNull { it.prefKey == prefKey }?.let {
                throw IllegalArgumentException(
                    "Preference key $prefKey is already used by ${it.id}"
                )
            }
        }
        // Dependencies must already be present, so the insertion-ordered map always lists parents
        // before children. resolveAll relies on that order when it reads values[it].
        spec.dependsOn.forEach { dependency ->
            require(specs.containsKey(dependency)) {
                "Feature ${spec.id} depends on $dependency, which must be registered first"
            }
        }
        specs[spec.id] = spec
    }

    @Synchronized
    fun all(): List<FeatureSpec> = specs.values.toList()

    @Synchronized
    fun spec(id: String): FeatureSpec? = specs[id]

    @Synchronized
    fun group(group: String): List<FeatureSpec> =
        specs.values.filter { it.group == group }

    @Synchronized
    internal fun clearForTest() {
        specs.clear()
        current = FeatureSnapshot.EMPTY
        lastLaunch = Launch()
    }

    private fun resolveFromExtra(
        spec: FeatureSpec,
        extra: (String) -> Boolean?
    ): Boolean? {
        // Any true extra wins; null only when every extra name is absent. With names a and b,
        // a=false and b=null gives false, while a=null and b=true gives true.
        val values = spec.extraNames.map(extra)
        if (values.all { it == null }) return null
        return values.any { it == true }
    }

    fun resolve(
        spec: FeatureSpec,
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean?,
        stored: (String) -> Boolean?,
        advancedSettings: Boolean = false,
        debugBuild: Boolean = BuildConfig.DEBUG
    ): Boolean {
        val prefKey = spec.prefKey

        if (benchmarkLaunch) {
            // Benchmark launches never consult stored preferences.
            return resolveFromExtra(spec, extra) ?: spec.benchmarkDefault
        }

        if (spec.extraInAnyDebugLaunch && debugBuild) {
            resolveFromExtra(spec, extra)?.let { return it }
        }

        // Advanced-only features ignore a stored value, even one that is present, until advanced
        // settings are on.
        if (prefKey == null || (spec.advancedOnly && !advancedSettings)) {
            return spec.defaultEnabled
        }

        return stored(prefKey) ?: spec.defaultEnabled
    }

    fun resolveAll(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean?,
        stored: (String) -> Boolean?,
        advancedSettings: Boolean = false,
        debugBuild: Boolean = BuildConfig.DEBUG
    ): FeatureSnapshot {
        // This copy is taken under the lock, so resolution runs without holding it.
        val registered = all()
        val values = linkedMapOf<String, Boolean>()
        registered.forEach { spec ->
            val ownValue = resolve(
                spec = spec,
                benchmarkLaunch = benchmarkLaunch,
                extra = extra,
                stored = stored,
                advancedSettings = advancedSettings,
                debugBuild = debugBuild
            )
            // Resolve dependencies against the same final snapshot that consumers
            // will read through FeatureCatalog.isEnabled, so a disabled parent
            // cannot activate a child.
            values[spec.id] = ownValue && spec.dependsOn.all { values[it] == true }
        }
        return FeatureSnapshot(values)
    }

    /**
     * Captures the launch extras, resolves every registered feature from them
     * and publishes the result as [current].
     */
    fun refresh(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean?,
        stored: (String) -> Boolean?,
        advancedSettings: Boolean = false,
        debugBuild: Boolean = BuildConfig.DEBUG
    ): FeatureSnapshot {
        // Extras are captured once into a map so refreshStoredChoices can replay exactly this
        // launch's values. Only names of features registered at this point are kept.
        val extras = if (!benchmarkLaunch && !debugBuild) {
            // Non-benchmark launches of non-debug builds read no extras.
            emptyMap()
        } else {
            all()
                .flatMap { it.extraNames }
                .associateWith(extra)
        }
        lastLaunch = Launch(benchmarkLaunch, extras, advancedSettings, debugBuild)
        return resolveAll(
            benchmarkLaunch = benchmarkLaunch,
            extra = { extras[it] },
            stored = stored,
            advancedSettings = advancedSettings,
            debugBuild = debugBuild
        ).also { current = it }
    }

    /** Re-resolves with the last launch's extras and freshly stored choices. */
    fun refreshStoredChoices(
        stored: (String) -> Boolean?
    ): FeatureSnapshot {
        // The volatile is read once so all four settings come from the same launch.
        val launch = lastLaunch
        return refresh(
            benchmarkLaunch = launch.benchmark,
            extra = { launch.extras[it] },
            stored = stored,
            advancedSettings = launch.advancedSettings,
            debugBuild = launch.debugBuild
        )
    }

    fun isEnabled(id: String): Boolean = current.isOn(id)

    private data class Launch(
        val benchmark: Boolean = false,
        val extras: Map<String, Boolean?> = emptyMap(),
        val advancedSettings: Boolean = false,
        val debugBuild: Boolean = BuildConfig.DEBUG
    )
}
