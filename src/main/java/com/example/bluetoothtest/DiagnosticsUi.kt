/*
 * Declares a backend that builds the diagnostics text from a Context.
 */
package com.example.bluetoothtest

import android.content.Context

/** 诊断界面的构建后端；默认实现为 [CoreDiagnosticsUi]。 */
interface DiagnosticsUi {

    fun build(context: Context): String
}
