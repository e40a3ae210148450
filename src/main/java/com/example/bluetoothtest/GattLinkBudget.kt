package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build

/**
 * The phone-wide LE link budget: the stack's concurrent-link limit less the links already up,
 * with [parentReserve] slots kept for the upstream parent. A fan-out or relay child past it
 * would be stranded by the stack, so it is refused as "relay full" instead.
 */
class GattLinkBudget(
    private val stackLimit: Int,
    private val parentReserve: Int,
    /** LE links the stack reports up now (a lower bound: CoC-only links are not listed). */
    private val connectedLinks: () -> Int,
) {
    /** One admission answer; [freeChildSlots] is what was left before this child. */
    data class Admission(val allowed: Boolean, val used: Int, val limit: Int, val freeChildSlots: Int)

    /**
     * Whether one more child link fits. With [reserveParent] the parent's slots stay out of
     * reach of children.
     */
    fun admitChild(reserveParent: Boolean): Admission {
        val used = runCatching(connectedLinks).getOrDefault(0).coerceAtLeast(0)
        val free = stackLimit - used - if (reserveParent) parentReserve else 0
        return Admission(free > 0, used, stackLimit, free.coerceAtLeast(0))
    }

    companion object {
        /** The LE link limit up to Android 14 (GATT_MAX_PHY_CHANNEL). */
        const val LEGACY_LIMIT = 7
        const val PARENT_RESERVE = 1
        private const val LIMIT_PROPERTY = "bluetooth.core.le.max_number_of_concurrent_connections"

        @Volatile
        private var shared: GattLinkBudget? = null

        /**
         * The stack limit: 7 up to Android 14; from Android 15 the system property, clamped to
         * 8..16 as the stack does (8 when unset).
         */
        fun stackLimit(sdkInt: Int, property: Int?): Int =
            if (sdkInt < 35) LEGACY_LIMIT else (property ?: 8).coerceIn(8, 16)

        /** The budget of this phone, built once per process. */
        @SuppressLint("MissingPermission")
        fun shared(context: Context): GattLinkBudget = shared ?: synchronized(this) {
            shared ?: run {
                val manager = context.applicationContext.getSystemService(BluetoothManager::class.java)
                GattLinkBudget(
                    stackLimit(Build.VERSION.SDK_INT, systemIntProperty(LIMIT_PROPERTY)),
                    PARENT_RESERVE,
                ) { manager?.getConnectedDevices(BluetoothProfile.GATT)?.size ?: 0 }
            }.also { shared = it }
        }

        // SystemProperties is hidden from apps; reflection reads it where it is there.
        private fun systemIntProperty(name: String): Int? = runCatching {
            val value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, name) as String
            value.toIntOrNull()
        }.getOrNull()
    }
}
