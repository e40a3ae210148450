package com.example.bluetoothtest

/**
 * Where a policy claim was verified.
 */
enum class PolicyValidation { UPSTREAM_DOCUMENTED, LOCALLY_REPRODUCED, EXPERIMENTAL }
