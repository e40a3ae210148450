/*
 * Holds the swappable diagnostics backend; @Volatile makes a reassignment visible across threads.
 */
package com.example.bluetoothtest

/** [DiagnosticsUi] 渲染后端的全局挂点。 */
object DiagnosticsUiBackend {

    @Volatile
    var current: DiagnosticsUi = CoreDiagnosticsUi
}
