/*
 * Checks that the device-family policy picks its workarounds from the device's traits. The profile
 * helper sets the Build manufacturer and SoC fields and clears the cached traits snapshot before
 * it resolves the policy. The other tests pass a fixed Qualcomm msmnile trait set straight to
 * resolve. The tests cover conflicting entries, entries switched off by id, proposals and arms,
 * the metadata of each entry, and rules tied to codec components. Every test starts and ends with
 * no snapshot, and SOC_MANUFACTURER is put back after each test.
 */
package com.example.bluetoothtest

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceFamilyPolicyTest {

    /**
     * JUnit builds a new instance for each test, so this holds the SoC value from before that test
     * changed it through reflection.
     */
    private val savedSoc = Build.SOC_MANUFACTURER

    // DeviceTraits.current() keeps its first snapshot, so each profile starts from none.
    @Before
    fun forgetSnapshot() = ReflectionHelpers.setStaticField(DeviceTraits::class.java, "snapshot", null)

    @After
    fun restoreBuild() {
        // SOC_MANUFACTURER is changed with reflection rather than through the shadow, so it is
        // restored by hand before the snapshot is dropped.
        ReflectionHelpers.setStaticField(Build::class.java, "SOC_MANUFACTURER", savedSoc)
        forgetSnapshot()
    }

    /**
     * The snapshot is cleared after both fields are set, so current() builds its traits from this
     * profile and not from one built earlier.
     */
    private fun profile(manufacturer: String, socManufacturer: String): ResolvedDevicePolicy {
        ShadowBuild.setManufacturer(manufacturer)
        ReflectionHelpers.setStaticField(Build::class.java, "SOC_MANUFACTURER", socManufacturer)
        forgetSnapshot()
        return DeviceFamilyPolicy.current()
    }

    @Test
    fun workaroundsFollowTheDeviceProfile() {
        // With a Xiaomi maker and a MediaTek SoC, both the CoC-only call relay helper and the
        // Xiaomi background entry must be present.
        val mediatekXiaomi = profile("Xiaomi", "Mediatek")
        assertTrue(mediatekXiaomi.has<CallRelayHelperCocOnly>())
        assertTrue(mediatekXiaomi.isActive("bg-oem-xiaomi"))

        val pixel = profile("Google", "Google")
        assertFalse(pixel.has<CallRelayHelperCocOnly>())
        assertFalse(pixel.isActive("bg-oem-xiaomi"))
        // SDK-only entries apply to both: Robolectric runs API 35.
        assertTrue(pixel.isActive("gatt-one-client-per-remote"))
        // Under the Pixel profile's traits, the GATT context-map race check must come out false.
        assertFalse(DeviceFamilyPolicy.gattContextMapRace(pixel.traits))
    }

    /**
     * A shared SDK 30 Qualcomm msmnile trait set. Later tests make their variants with copy().
     */
    private val msmnile = DeviceTraits(
        hardware = "qcom", board = "msmnile", sdkInt = 30, manufacturer = "qcom", socModel = "SM8150",
    )

    @Test
    fun conflictingEntriesResolveByTheirRuleAndSwitchedOffEntriesDropOut() {
        val coc = BluetoothTransportOption.BLE_L2CAP
        // An empty set of ids switches nothing off, so every matching entry takes part in the
        // bitrate conflict.
        val all = DeviceFamilyPolicy.resolve(msmnile, emptySet())
        // The legacy CoC entry advertises 160 kbps and the msmnile entry 110: the lower one wins.
        assertEquals(DevicePolicyRegistry.MSMNILE_CALL_KBPS, all.callAdvertisedMaxBitrateKbps(coc))

        // Switching off the msmnile entry by id moves it into switchedOff, so only the legacy 160
        // kbps cap is left.
        val withoutMsmnile = DeviceFamilyPolicy.resolve(msmnile, setOf("qcom-msmnile-call"))
        assertEquals(DevicePolicyRegistry.LEGACY_COC_CALL_KBPS, withoutMsmnile.callAdvertisedMaxBitrateKbps(coc))
        assertTrue(withoutMsmnile.switchedOff.any { it.id == "qcom-msmnile-call" })

        // An id listed in the traits' own policyOff also removes the entry from the active set,
        // without any switched-off ids.
        val viewOff = DeviceFamilyPolicy.resolve(msmnile.copy(policyOff = setOf("qcom-msmnile-call")), emptySet())
        assertFalse(viewOff.isActive("qcom-msmnile-call"))

        // The id "all" switches off every entry, so nothing is active and no bitrate cap is
        // reported.
        val none = DeviceFamilyPolicy.resolve(msmnile, setOf("all"))
        assertTrue(none.active.isEmpty())
        assertNull(none.callAdvertisedMaxBitrateKbps(coc))
    }

    @Test
    fun proposalsAndArmsAreReportedButDoNotApply() {
        // Lowering the SDK level to 29 brings the Android 10-11 proposal into range.
        val resolved = DeviceFamilyPolicy.resolve(msmnile.copy(sdkInt = 29), emptySet())
        // A proposal matches without becoming active.
        assertTrue(resolved.matchingProposals.any { it.id == "android-10-11-le-coc-security-id-budget" })
        assertFalse(resolved.isActive("android-10-11-le-coc-security-id-budget"))
        // An entry whose arm is off stays active for its effects but leaves the reported set.
        val armed = resolved.armOff.map { it.id }
        assertTrue("coc-echo-verification" in armed)
        assertTrue(resolved.isActive("coc-echo-verification"))
        assertFalse(resolved.reportedActive.any { it.id == "coc-echo-verification" })
    }

    @Test
    fun everyEntryKeepsAUniqueIdAndItsOwnWords() {
        val entries = DeviceFamilyPolicy.entries
        // Groups the entries by id and keeps only the ids that occur more than once.
        val duplicated = entries.groupBy { it.id }.filterValues { it.size > 1 }.keys
        assertTrue("duplicate ids $duplicated", duplicated.isEmpty())
        // Each file's own words must reach the declared fields, so none of them is left empty.
        val blank = entries.filter { e ->
            listOf(e.title, e.behaviour, e.reviewed, e.origin).any { it.isBlank() }
        }.map { it.id }
        assertTrue("blank fields in $blank", blank.isEmpty())
        // Only this entry is required to have a fallback. The chain gives null if the entry is
        // missing or its fallback is null or blank.
        assertNotNull(entries.firstOrNull { it.id == "camera-session-wait-closed" }?.fallback?.takeIf { it.isNotBlank() })
    }

    @Test
    fun codecComponentEntriesApplyOnlyToTheirDecoders() {
        // The rule follows the decoder's component name, not the device traits: the MediaTek
        // decoder releases even on msmnile traits, and the Qualcomm one does not.
        assertTrue(CodecPolicy.releaseInsteadOfFlush("c2.mtk.avc.decoder", msmnile))
        assertFalse(CodecPolicy.releaseInsteadOfFlush("c2.qti.avc.decoder", msmnile))
        assertEquals(
            "vendor.qti-ext-dec-low-latency.enable",
            CodecPolicy.vendorLowLatencyKey("c2.qti.vp9.decoder", msmnile),
        )
        // A generic software decoder gets no vendor low-latency key.
        assertNull(CodecPolicy.vendorLowLatencyKey("c2.android.vp9.decoder", msmnile))
    }
}
