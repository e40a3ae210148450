/*
 * Checks where MemoryTier splits a device's total memory in MiB, and that MemoryTierPolicy
 * tightens sizing only for one tier at one API level while other inputs keep the defaults.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MemoryTierTest {

    @Test
    fun tierBoundsFollowTheLimiterTable() {
        // Each pair straddles a boundary, so a tier includes its lower bound and excludes its
        // upper one: 3199 is still BELOW_LIMITER while 3200 opens TIER_4GB, and 18431 is the last
        // TIER_16GB value.
        assertEquals(MemoryTier.BELOW_LIMITER, MemoryTier.fromTotalMiB(3199))
        assertEquals(MemoryTier.TIER_4GB, MemoryTier.fromTotalMiB(3200))
        assertEquals(MemoryTier.TIER_4GB, MemoryTier.fromTotalMiB(4799))
        assertEquals(MemoryTier.TIER_6GB, MemoryTier.fromTotalMiB(4800))
        assertEquals(MemoryTier.TIER_16GB, MemoryTier.fromTotalMiB(18431))
        assertEquals(MemoryTier.ABOVE_LIMITER, MemoryTier.fromTotalMiB(18432))
        // ABOVE_LIMITER has no hidden-memory figure, while TIER_4GB reports 1024 MiB.
        assertNull(MemoryTier.ABOVE_LIMITER.limiterNotVisibleMiB)
        assertEquals(1024, MemoryTier.TIER_4GB.limiterNotVisibleMiB)
    }

    @Test
    fun onlyTheFourGigabyteTierOnAndroid17IsTightened() {
        // This is the one case expected to be tightened: TIER_4GB at level 37, not a low-RAM
        // device, with sizing on.
        val tight = MemoryTierPolicy.sizing(MemoryTier.TIER_4GB, 37, isLowRamDevice = false, sizingEnabled = true)
        assertEquals(MemoryTierPolicy.TIGHT_MAX_LAG_FRAMES, tight.maxLagFrames)
        assertEquals(751_619_276L, MemoryTierPolicy.nativeBudgetBytes(MemoryTier.TIER_4GB, 37))
        // Changing only the level to 36, or only the tier to 8 GB, must fall back to default
        // sizing.
        val older = MemoryTierPolicy.sizing(MemoryTier.TIER_4GB, 36, isLowRamDevice = false, sizingEnabled = true)
        assertEquals(MemoryTierPolicy.DEFAULT_MAX_LAG_FRAMES, older.maxLagFrames)
        val larger = MemoryTierPolicy.sizing(MemoryTier.TIER_8GB, 37, isLowRamDevice = false, sizingEnabled = true)
        assertEquals("defaults", larger.reason)
    }
}
