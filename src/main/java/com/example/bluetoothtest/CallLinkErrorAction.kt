package com.example.bluetoothtest

/**
 * What to do about a call link error.
 */
enum class CallLinkErrorAction { FAIL, FINISH_LOCAL_END, NONE }
