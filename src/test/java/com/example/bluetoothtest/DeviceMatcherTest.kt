/*
 * Checks the DeviceMatcher rules and the SDK-to-stack-lineage mapping against one fixed MediaTek
 * Xiaomi phone. A matcher with no constraints accepts the phone. A matcher with every constraint
 * set and met also accepts it. A matcher fails when any single constraint fails on its own.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceMatcherTest {

    private val phone = DeviceTraits(
        hardware = "mt6789",
        board = "SweetIN",
        sdkInt = 31,
        manufacturer = "Xiaomi",
        securityPatch = "2023-09-05",
        codecComponents = listOf("c2.mtk.avc.decoder"),
    )

    @Test
    fun everyConstraintMustHoldAndEachFailsOnItsOwn() {
        assertTrue(DeviceMatcher().matches(phone))
        // Board and codec prefixes match here despite different letter case: "sweet" matches
        // SweetIN, and "C2.MTK." matches the lower-case component.
        assertTrue(
            DeviceMatcher(
                sdkMin = 31, sdkMax = 31,
                boardPrefixes = setOf("sweet"),
                socFamilies = setOf(SocFamily.MEDIATEK),
                skins = setOf(OemSkin.MIUI_HYPEROS),
                patchMin = "2023-09-05",
                codecComponentPrefixes = setOf("C2.MTK."),
            ).matches(phone),
        )
        assertFalse(DeviceMatcher(sdkMax = 30).matches(phone))
        // The exact boards set needs the whole name, so "sweet" does not match SweetIN, although
        // the same value works as a prefix above.
        assertFalse(DeviceMatcher(boards = setOf("sweet")).matches(phone))
        assertFalse(DeviceMatcher(socFamilies = setOf(SocFamily.QUALCOMM)).matches(phone))
        assertFalse(DeviceMatcher(patchMin = "2023-10-01").matches(phone))
        // A security patch that cannot be read as a date fails a patchMax bound instead of passing
        // it.
        assertFalse(DeviceMatcher(patchMax = "2023-09-01").matches(phone.copy(securityPatch = "garbage")))
        assertFalse(DeviceMatcher(codecComponentPrefixes = setOf("c2.qti.")).matches(phone))
    }

    @Test
    fun stackLineageCoversItsFamily() {
        assertEquals(BluetoothStackLineage.LEGACY_GD_OPTIONAL_31_32, deriveStackLineage(32))
        // SDK 36 still maps to the open-ended 35-plus lineage.
        assertEquals(BluetoothStackLineage.ACONFIG_35_PLUS, deriveStackLineage(36))
        val legacy = DeviceMatcher(stackLineages = setOf(BluetoothStackLineage.LEGACY_29_30))
        assertTrue(legacy.matches(phone))
        assertFalse(legacy.matches(phone.copy(sdkInt = 33)))
        val android14 = DeviceMatcher(stackLineages = setOf(BluetoothStackLineage.GD_FLAGGED_34))
        assertTrue(android14.matches(phone.copy(sdkInt = 34)))
        // The Android 14 lineage covers SDK 34 only, not 35.
        assertFalse(android14.matches(phone.copy(sdkInt = 35)))
    }
}
