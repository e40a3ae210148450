package com.example.bluetoothtest

// Replaceable SecurityUi backend; consumers use SecurityUiBackend.current and never know which
// backend answered. Defaults to CoreSecurityUi.
object SecurityUiBackend {
    @Volatile
    var current: SecurityUi = CoreSecurityUi
}
