package com.example.bluetoothtest

import android.content.Context

/**
 * What name other people would see for us over Nearby right now, computed locally from our
 * own pinned RDI.
 */
object OwnNearbyName {

    /** The name shown for us and whether it is a rotating one. */
    data class Shown(val name: String, val rotates: Boolean)

    /** Null when generated names are on but no name can be derived from [ownRdi]. */
    fun shown(
        rotatingOn: Boolean,
        generatedNamesOn: Boolean,
        ownRdi: ByteArray?,
        derive: (ByteArray) -> String?,
        nearbyPhone: String,
        someoneNearby: String,
    ): Shown? = when {
        /**
         * Rotating off takes precedence: the generic label is shown without consulting the
         * generated-names flag or the RDI.
         */
        !rotatingOn -> Shown(someoneNearby, rotates = false)
        /**
         * Generated names are only considered once rotating discovery is on.
         */
        !generatedNamesOn -> Shown(nearbyPhone, rotates = false)
        else -> ownRdi?.let(derive)?.let { Shown(it, rotates = true) }
    }

    /** Our on-air RDI: the first pinned entry's, or null when none is pinned. */
    internal fun onAir(pinned: List<OpeningEntry>): ByteArray? = pinned.firstOrNull()?.rdi

    /**
     * The name Settings shows, or null when the reachable-for-calls toggle is off or no
     * rotating name can be derived.
     */
    fun current(context: Context): Shown? {
        // A missing key counts as reachable, so a fresh install still shows a name.
        val reachable = context.getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)
            .getBoolean("reachable_for_calls", true)
        if (!reachable) return null
        // A failure reading the pinned list is treated as no RDI. With generated names on, that
        // makes the result null.
        return shown(
            rotatingOn = RotatingDiscoveryFeature.enabled,
            generatedNamesOn = NamingFeatures.generatedNamesOn(),
            ownRdi = runCatching { onAir(RotatingDiscovery.pinned(0)) }.getOrNull(),
            derive = { rdi ->
                StrangerNames
                    .derive(StrangerNames.Input.rdi(rdi))
                    ?.text
            },
            nearbyPhone = context.getString(R.string.people_rotating_phone),
            someoneNearby = context.getString(R.string.people_someone_nearby),
        )
    }

    /** Plain-text line for a given shown name. */
    fun line(context: android.content.Context, shown: Shown): String =
        context.getString(
            if (shown.rotates) R.string.appear_as_rotating else R.string.appear_as,
            shown.name,
        )

    /** Current outward line in plain text. */
    fun currentLine(context: android.content.Context): String? =
        current(context)?.let { line(context, it) }

    /**
     * The wording depends only on the rotating feature flag, not on the reachable-for-calls
     * toggle.
     */
    fun nameNotSet(context: android.content.Context): String = context.getString(
        if (RotatingDiscoveryFeature.enabled) R.string.settings_name_not_set_rotating
        else R.string.settings_name_not_set,
    )
}
