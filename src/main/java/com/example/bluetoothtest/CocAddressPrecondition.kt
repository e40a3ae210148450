package com.example.bluetoothtest

object CocAddressPrecondition {
    /**
     * Logs and returns whether a GATT or scan step came first, but only when an active entry
     * without a component carries CocAddressTypePrecondition; otherwise returns true without
     * logging.
     */
    fun check(policy: ResolvedDevicePolicy, precededByGattOrScan: Boolean, owner: String,
              log: (String) -> Unit): Boolean {
        val needs = policy.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .any { it is CocAddressTypePrecondition }
        if (!needs) return true
        log("BENCHMARK coc_address_precondition: owner=$owner | sdk=${policy.traits.sdkInt}" +
            " | gattOrScanFirst=$precededByGattOrScan | ${if (precededByGattOrScan) "ok" else "VIOLATED"}")
        return precededByGattOrScan
    }
}
