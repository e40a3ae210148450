package com.example.bluetoothtest

/** One position in the control row. Not a widget - the slots exist to be tested without a button. */
enum class LiveSlot { MUTE, CAMERA, END, FLIP, PAUSE }
