package com.example.bluetoothtest

import java.util.Locale

/**
 * Matches must cover the whole lowercased name: "mt6789" and "mt6789v" match, "mt678" and
 * "xmt6789" do not.
 */
private val MEDIATEK_HARDWARE = Regex("mt\\d{4}[a-z0-9]*")
private val EXYNOS_HARDWARE = Regex("(exynos|s5e)\\d{4}[a-z0-9]*")
val ALL_TRANSPORTS = BluetoothTransportOption.entries.toSet()

fun deriveSocFamily(socManufacturer: String, hardware: String): SocFamily {
    // SoC manufacturer first, then fall back to the hardware name.
    return when (socManufacturer.trim().lowercase(Locale.ROOT)) {
        "google" -> SocFamily.TENSOR
        "qualcomm", "qti" -> SocFamily.QUALCOMM
        "mediatek" -> SocFamily.MEDIATEK
        "samsung" -> SocFamily.EXYNOS
        "unisoc", "spreadtrum" -> SocFamily.UNISOC
        else -> {
            val hardwareName = hardware.trim().lowercase(Locale.ROOT)
            when {
                // Only an exact "qcom" counts; anything with a suffix falls through to UNKNOWN.
                hardwareName == "qcom" -> SocFamily.QUALCOMM
                MEDIATEK_HARDWARE.matches(hardwareName) -> SocFamily.MEDIATEK
                EXYNOS_HARDWARE.matches(hardwareName) -> SocFamily.EXYNOS
                else -> SocFamily.UNKNOWN
            }
        }
    }
}

fun deriveOemSkin(manufacturer: String): OemSkin {
    return when (manufacturer.trim().lowercase(Locale.ROOT)) {
        "google" -> OemSkin.PIXEL
        "samsung" -> OemSkin.ONE_UI
        "xiaomi", "redmi", "poco" -> OemSkin.MIUI_HYPEROS
        "oneplus" -> OemSkin.OXYGENOS
        "oppo" -> OemSkin.COLOROS
        "realme" -> OemSkin.REALME_UI
        "asus" -> OemSkin.ASUS
        else -> OemSkin.OTHER
    }
}

/**
 * Levels below 29 also land in LEGACY_29_30, and every level above 34 maps to ACONFIG_35_PLUS.
 */
fun deriveStackLineage(sdkInt: Int): BluetoothStackLineage = when {
    sdkInt <= 30 -> BluetoothStackLineage.LEGACY_29_30
    sdkInt <= 32 -> BluetoothStackLineage.LEGACY_GD_OPTIONAL_31_32
    sdkInt == 33 -> BluetoothStackLineage.GD_CORE_33
    sdkInt == 34 -> BluetoothStackLineage.GD_FLAGGED_34
    else -> BluetoothStackLineage.ACONFIG_35_PLUS
}

/**
 * The device-family policy of this phone: every [DevicePolicyRegistry] entry, resolved against
 * the device's traits and the ids switched off for testing ([DevicePolicyOff]).
 */
object DeviceFamilyPolicy {

    /** Every entry, core entries and proposals first; see [DevicePolicyRegistry.entries]. */
    val entries: List<DevicePolicyEntry>
        get() = DevicePolicyRegistry.entries

    /** Ids (or "all") switched off by the debug extra test_device_policy_off. */
    val switchedOff: Set<String>
        get() = DebugTunables.devicePolicyOff

    /** The entries that apply to [traits], less those [disabled] switches off. */
    fun resolve(traits: DeviceTraits, disabled: Set<String> = switchedOff): ResolvedDevicePolicy =
        DevicePolicyOff.resolve(entries, traits, disabled)

    /** The policy of this phone with the current switches. */
    fun current(): ResolvedDevicePolicy = resolve(DeviceTraits.current())

    /** Android 10 LE CoC servers leak on close: keep one shared listener per role. */
    fun leCocServerLeaks(traits: DeviceTraits): Boolean = resolve(traits).has<SharedLeCocListener>()

    /** Android 12-13 strand LE CoC channels after a refused EATT: connect CoC on a fresh ACL. */
    fun leCocEattStrandedChannels(traits: DeviceTraits): Boolean = resolve(traits).has<FreshAclLeCocClient>()

    /** Android 10-11 GattService ContextMap race: close a GATT client only after its disconnect. */
    fun gattContextMapRace(traits: DeviceTraits): Boolean = resolve(traits).has<DeferredGattClientClose>()
}

internal fun label(transports: Set<BluetoothTransportOption>): String {
    // A set holds no duplicates, so an equal size means every option is present.
    if (transports.size == BluetoothTransportOption.entries.size) return "all transports"
    return transports.sortedBy { it.ordinal }.joinToString("/") {
        when (it) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> "Classic"
            BluetoothTransportOption.BLE_L2CAP -> "CoC"
            BluetoothTransportOption.BLE_GATT -> "GATT"
        }
    }
}

/**
 * Null or blank input gives an empty set; "a, b;;a" yields {"a", "b"}.
 */
fun parseDevicePolicySwitches(value: String?): Set<String> =
    value
        ?.split(',', ';', ' ')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.toSet()
        ?: emptySet()

/**
 * Checks the digit pattern only, so "0000-99-99" still matches.
 */
internal val SECURITY_PATCH_FORMAT = Regex("\\d{4}-\\d{2}-\\d{2}")
