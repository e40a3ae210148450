package com.example.bluetoothtest

/** Effect: run the secure bind over the accepted or connected socket with this [ordinal]. */
data class StartBind(val ordinal: Int) : AttemptEffect
