package com.example.bluetoothtest

internal object AudioEffectProbe {

    /**
     * Create, read, and enable one effect, recording its state before and after enabling.
     * Returns the outcome together with the live handle, or null when no handle was created.
     */
    inline fun enable(
        name: String,
        available: Boolean,
        create: () -> EffectHandle?,
    ): Pair<EffectOutcome, EffectHandle?> {
        // create is never called for an unavailable effect.
        if (!available) return EffectOutcome(name, false, false, null, null, null, null, null, null) to null
        // A create that throws is reported the same as one returning null.
        val handle = runCatching(create).getOrNull()
            ?: return EffectOutcome(name, true, false, null, null, null, null, null, null) to null
        // Each query is isolated so a failure nulls only its field. defaultEnabled is read before
        // setEnabled, and finalEnabled after it.
        return EffectOutcome(
            name = name,
            available = true,
            created = true,
            defaultEnabled = runCatching { handle.enabled() }.getOrNull(),
            setEnabledCode = runCatching { handle.setEnabled(true) }.getOrNull(),
            uuid = runCatching { handle.uuid() }.getOrNull(),
            implementor = runCatching { handle.implementor() }.getOrNull(),
            hasControl = runCatching { handle.hasControl() }.getOrNull(),
            finalEnabled = runCatching { handle.enabled() }.getOrNull(),
        ) to handle
    }

    fun summary(outcomes: List<EffectOutcome>): String =
        outcomes.joinToString(",") { it.summary() }

    fun detail(outcomes: List<EffectOutcome>): String =
        outcomes.joinToString(",") { it.detail() }
}
