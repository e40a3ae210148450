package com.example.bluetoothtest

/** Counts LE CoC listener registrations per adapter session. */
class CocRegistrationLedger {
    private var countValue = 0
    private var carriedValue = 0
    private var generationValue = 0

    /**
     * Carried registrations add to recorded ones until the next reset clears both.
     */
    val count: Int @Synchronized get() = countValue + carriedValue

    /** Increases every time the registration count is reset. */
    val generation: Int @Synchronized get() = generationValue

    @Synchronized
    fun record(): Int {
        // The returned total includes carried registrations, e.g. 2 carried plus 1 recorded gives
        // 3.
        countValue++
        return count
    }

    /** Sets the number of registrations carried into the count; negatives count as zero. */
    @Synchronized
    fun carry(registrations: Int) {
        carriedValue = registrations.coerceAtLeast(0)
    }

    @Synchronized
    fun reset() {
        countValue = 0
        carriedValue = 0
        // Each reset bumps the generation, so an unchanged generation means the same adapter
        // session.
        generationValue++
    }
}
