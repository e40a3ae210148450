package com.example.bluetoothtest

/** Connection-attempt event tagged with the generation it belongs to. */
sealed interface AttemptEvent { val gen: Long }
