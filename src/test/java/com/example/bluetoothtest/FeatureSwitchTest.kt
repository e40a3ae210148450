package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** F15: a feature switch is stored in the settings preferences and the catalog follows it. */
@RunWith(RobolectricTestRunner::class)
class FeatureSwitchTest {
    private lateinit var prefs: SharedPreferences

    private fun stored(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    @Before
    fun setUp() {
        prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)
        FeatureCatalog.clearForTest()
        AppFeatures.registerAll()
    }

    @Test
    fun storedSwitchPersistsAndChangesTheCatalog() {
        FeatureCatalog.refresh(false, { null }, ::stored, debugBuild = false)
        assertFalse(FeatureCatalog.isEnabled("wifi_carrier"))

        prefs.edit().putBoolean(ConnectivityFeatures.wifiCarrier.prefKey!!, true).commit()
        FeatureCatalog.refreshStoredChoices(::stored)
        assertTrue(FeatureCatalog.isEnabled("wifi_carrier"))

        // The default holds until a choice is stored; an explicit off wins over a default on.
        assertTrue(FeatureCatalog.isEnabled(CallReachabilityFeature.spec.id))
        prefs.edit().putBoolean("reachable_for_calls", false).commit()
        FeatureCatalog.refreshStoredChoices(::stored)
        assertFalse(FeatureCatalog.isEnabled(CallReachabilityFeature.spec.id))
    }

    @Test
    fun dependentStaysOffWhileItsParentIsOff() {
        prefs.edit().putBoolean("wifi_direct", true).putBoolean("wifi_carrier", false).commit()
        FeatureCatalog.refresh(false, { null }, ::stored, debugBuild = false)
        assertFalse(FeatureCatalog.isEnabled("wifi_direct"))

        // The messages chat session rides on messaging v2, which rides on the stored-messages switch.
        prefs.edit().putBoolean("experimental_store_forward", false).commit()
        FeatureCatalog.refreshStoredChoices(::stored)
        assertFalse(FeatureCatalog.isEnabled(MessagingV2Feature.spec.id))
        assertFalse(FeatureCatalog.isEnabled(MessagingV2ChatFeature.spec.id))
    }

    @Test
    fun launchExtrasFollowTheirRules() {
        prefs.edit().putBoolean("wifi_carrier", true).commit()
        val extras = mapOf("test_wifi_carrier" to false, "test_find_pcs" to true)

        // A benchmark launch ignores stored choices and takes the extras.
        FeatureCatalog.refresh(true, { extras[it] }, ::stored, debugBuild = false)
        assertFalse(FeatureCatalog.isEnabled("wifi_carrier"))

        // A plain debug launch honours only the extras of features that allow it in any debug launch.
        FeatureCatalog.refresh(false, { extras[it] }, ::stored, debugBuild = true)
        assertFalse(FeatureCatalog.isEnabled("wifi_carrier"))
        assertFalse(FeatureCatalog.isEnabled("find_pcs"))

        // A release launch reads no extras at all.
        FeatureCatalog.refresh(false, { extras[it] }, ::stored, debugBuild = false)
        assertEquals(true, FeatureCatalog.isEnabled("wifi_carrier"))
    }
}
