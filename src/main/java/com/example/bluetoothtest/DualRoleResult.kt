package com.example.bluetoothtest

/**
 * Dual-role benchmark outcome. `PASS` means a child connection carried enough data while the
 * parent link was up and active. `FAIL` means a child failed while the parent link was up and
 * no child had been seen carrying data alongside it. `UNPROVEN` means neither is established yet.
 */
enum class DualRoleResult(val label: String) { UNPROVEN("unproven"), PASS("pass"), FAIL("fail") }
