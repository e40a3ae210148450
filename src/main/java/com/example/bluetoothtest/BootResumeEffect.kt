package com.example.bluetoothtest

/**
 * Restores only the connectedDevice service after a package replacement or boot.
 */
data object BootResumeEffect : DevicePolicyEffect {
    /**
     * This is only a description and does not start anything itself.
     */
    override fun describe(): String =
        "start only the connectedDevice foreground service after BOOT_COMPLETED / MY_PACKAGE_REPLACED"
}
