/*
 * Decides whether LE advertising sets are expected to get a fresh address, based on the adapter's
 * extended and multiple-advertising flags and the platform SDK, and turns that verdict plus other
 * conditions into neutral-name advice. capabilities reads both flags. The adapter overload of
 * addressReuse passes them on with Build.VERSION.SDK_INT. logOnce logs the same flags and verdict,
 * guarded by a synchronized, volatile record of the last adapter logged.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.util.Log

/**
 * Whether LE advertising sets are expected to get a fresh address, and whether
 * advertising under a neutral name is advisable.
 */
object AdvertisingPrivacy {

    /**
     * Also the default sdkInt. At or above it, a controller reporting neither capability is
     * SUSPECTED.
     */
    internal const val GD_ADVERTISER_SDK = 33

    /**
     * From here up to GD_ADVERTISER_SDK (31 or 32), that same case gives UNKNOWN, and below it
     * FRESH.
     */
    internal const val GD_ADVERTISER_FLAGGED_SDK = 31

    enum class AddressReuse { FRESH, SUSPECTED, UNKNOWN }

    /**
     * A null flag means unknown and falls to FRESH, since only two explicit false values reach the
     * inner check. Example: (false, false, 32) gives UNKNOWN and (null, false, 33) gives FRESH.
     */
    fun addressReuse(
        extendedAdv: Boolean?,
        multiAdv: Boolean?,
        sdkInt: Int = GD_ADVERTISER_SDK,
    ): AddressReuse = when {
        // Only a controller reporting neither extended nor multiple advertising
        // is suspected of reusing its address.
        extendedAdv == false && multiAdv == false -> when {
            sdkInt >= GD_ADVERTISER_SDK -> AddressReuse.SUSPECTED
            sdkInt >= GD_ADVERTISER_FLAGGED_SDK -> AddressReuse.UNKNOWN
            else -> AddressReuse.FRESH
        }
        else -> AddressReuse.FRESH
    }

    enum class NeutralNameAdvice {
        RECOMMENDED_OLD_ANDROID,

        RECOMMENDED_LEGACY_CONTROLLER,

        RECOMMENDED_CLASSIC_IN_USE,

        RECOMMENDED_STACK_REFUSED,

        RECOMMENDED_ROTATING_OFF,

        /** Nothing to advise. */
        NOT_NEEDED_FOR_LE,
    }

    /**
     * The first matching check wins. Example: SUSPECTED on sdk 30 gives
     * RECOMMENDED_LEGACY_CONTROLLER, not RECOMMENDED_OLD_ANDROID. Only when no earlier check
     * applies does nonDiscoverableActive choose between NOT_NEEDED_FOR_LE and
     * RECOMMENDED_ROTATING_OFF.
     */
    fun neutralNameAdvice(
        sdkInt: Int,
        addressReuse: AddressReuse,
        classicInUse: Boolean,
        nonDiscoverableActive: Boolean,
        stackRefused: Boolean = false,
    ): NeutralNameAdvice =
        if (addressReuse == AddressReuse.SUSPECTED) {
            NeutralNameAdvice.RECOMMENDED_LEGACY_CONTROLLER
        } else if (sdkInt < 34) {
            NeutralNameAdvice.RECOMMENDED_OLD_ANDROID
        } else if (stackRefused) {
            NeutralNameAdvice.RECOMMENDED_STACK_REFUSED
        } else if (classicInUse) {
            NeutralNameAdvice.RECOMMENDED_CLASSIC_IN_USE
        } else {
            if (nonDiscoverableActive) {
                NeutralNameAdvice.NOT_NEEDED_FOR_LE
            } else {
                NeutralNameAdvice.RECOMMENDED_ROTATING_OFF
            }
        }

    /**
     * Each query is caught on its own, so one that throws still leaves the other's result. A null
     * adapter gives (null, null).
     */
    fun capabilities(adapter: BluetoothAdapter?): Pair<Boolean?, Boolean?> {
        val extendedAdv: Boolean? = try {
            adapter?.isLeExtendedAdvertisingSupported()
        } catch (_: Throwable) {
            null
        }
        val multiAdv: Boolean? = try {
            adapter?.isMultipleAdvertisementSupported()
        } catch (_: Throwable) {
            null
        }
        return extendedAdv to multiAdv
    }

    fun addressReuse(adapter: BluetoothAdapter?): AddressReuse {
        val (extendedAdv, multiAdv) = capabilities(adapter)
        return addressReuse(extendedAdv, multiAdv, Build.VERSION.SDK_INT)
    }

    @Volatile
    private var loggedFor: BluetoothAdapter? = null

    /**
     * Logs the advertising capabilities and the address-reuse verdict, once per
     * adapter.
     *
     * `Build.VERSION.SDK_INT` (not the app's target SDK): the
     * GD_ADVERTISER_SDK comparison is the platform's, whatever the app targets.
     */
    @Synchronized
    fun logOnce(adapter: BluetoothAdapter?) {
        // The check compares by identity and only the last adapter is kept, so alternating between
        // two adapters logs again each time.
        if (adapter == null || adapter === loggedFor) return
        loggedFor = adapter
        val (extendedAdv, multiAdv) = capabilities(adapter)
        val reuse = addressReuse(extendedAdv, multiAdv, Build.VERSION.SDK_INT)
        val prefix = if (BuildConfig.DEBUG) "BENCHMARK " else ""
        val nonDiscoverable = NonDiscoverableAdvertising.forNewSet(true)
        Log.i(
            "BluetoothVideo",
            prefix + "rotid_adv: nonDiscoverable=$nonDiscoverable" +
                " | sdk=${Build.VERSION.SDK_INT}" +
                " | extendedAdv=$extendedAdv | multiAdv=$multiAdv",
        )
        Log.i(
            "BluetoothVideo",
            prefix + "rotid_address_reuse: source=capability" +
                " | extendedAdv=$extendedAdv | multiAdv=$multiAdv" +
                " | sdk=${Build.VERSION.SDK_INT}" +
                " | status=${reuse.name.lowercase()}",
        )
    }
}
