package com.example.bluetoothtest

/** Per-session framing mode: BMH2 or BMH3 for the whole connection. */
object Bmh3Choice {
    /**
     * Picks the framing mode. Checked in order: disabled, a rotating offer,
     * BMH3-only mode, a BMH3 hint in the offer, a pinned peer; otherwise BMH2.
     */
    fun decide(
        enabled: Boolean,
        only: Boolean,
        offer: DiscoveryAnnouncement?,
        pinned: Boolean,
    ): Decision = when {
        // Disabled overrides every other input, including a rotating offer.
        !enabled -> Decision(false, Reason.OFF)
        // Rotating is tested before only, so ROTATING is reported when both hold.
        offer != null && offer.rotating -> Decision(true, Reason.ROTATING)
        only -> Decision(true, Reason.ONLY)
        offer != null && Bmh3Hint.hasHint(offer) -> Decision(true, Reason.HINT)
        // Reached only with only false and no offer, or with an offer that neither rotates nor
        // carries a hint.
        pinned -> Decision(true, Reason.PIN)
        else -> Decision(false, Reason.NONE)
    }

    class Decision(val bmh3: Boolean, val reason: Reason) {
        /** Protocol version the decision selects. */
        val version: Int
            get() = if (bmh3) 3 else 2
    }

    enum class Reason {
        OFF,
        ROTATING,
        ONLY,
        /** The offered advert carries a BMH3 hint. */
        HINT,
        PIN,
        NONE,
    }
}
