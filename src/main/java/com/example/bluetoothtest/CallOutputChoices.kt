package com.example.bluetoothtest

import android.media.AudioDeviceInfo

/**
 * Only these device types are offered as Bluetooth call outputs.
 */
val BLUETOOTH_CALL_OUTPUT_TYPES: Set<Int> =
    setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
    )

/** Device types offered as a wired call output: headsets and headphones on the jack or USB. */
val WIRED_CALL_OUTPUT_TYPES: Set<Int> =
    setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
    )

/**
 * The audio button's options for the currently reachable sinks. Bluetooth
 * outputs are listed only when allowed.
 */
object CallOutputChoices {
    // Duplicates are dropped by output and name, keeping the first. Two sinks of one kind with the
    // same name collapse to one entry, and the second id is lost.
    fun options(
        sinks: List<AudioSink>,
        bluetoothAllowed: Boolean,
    ): List<CallOutputOption> = buildList {
        // Speaker is always added, so the list is never empty.
        add(CallOutputOption(CallOutput.SPEAKER, "Phone speaker"))
        if (sinks.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
            add(CallOutputOption(CallOutput.EARPIECE, "Earpiece"))
        }
        sinks.forEach { sink ->
            if (sink.type in WIRED_CALL_OUTPUT_TYPES) {
                add(CallOutputOption(
                    CallOutput.WIRED_HEADSET,
                    sink.name.ifBlank { "Headset" },
                    sink.id,
                ))
            }
        }
        if (bluetoothAllowed) {
            sinks.forEach { sink ->
                if (sink.type in BLUETOOTH_CALL_OUTPUT_TYPES) {
                    add(
                        CallOutputOption(
                            CallOutput.BLUETOOTH,
                            sink.name.ifBlank { "Bluetooth headset" },
                            sink.id,
                        ),
                    )
                }
            }
        }
    }.distinctBy { it.output to it.name }

    /** The audio button opens a sheet when a wired or Bluetooth output is among the options. */
    fun opensSheet(options: List<CallOutputOption>): Boolean = options.any {
        it.output == CallOutput.WIRED_HEADSET || it.output == CallOutput.BLUETOOTH
    }

    /** The button is enabled only when there is more than one option. */
    fun buttonEnabled(options: List<CallOutputOption>): Boolean = options.size > 1

    // Matches on output kind only, so with several Bluetooth sinks the first listed wins. Returns
    // null when current is not offered, for example BLUETOOTH while Bluetooth is not allowed.
    fun selected(
        options: List<CallOutputOption>,
        current: CallOutput,
    ): CallOutputOption? = options.firstOrNull { it.output == current }
}
