@file:JvmName("ServerConnectionWatchKt")

package com.example.bluetoothtest

/** True when [value] is a control message (type byte 2) that decodes to Hello or High. */
internal fun recoveryControlDelivered(value: ByteArray): Boolean =
    value.isNotEmpty() && value[0] == 2.toByte() &&
        Gr1.decode(value).let { it is Gr1.Message.Hello || it is Gr1.Message.High }

/** Whether a received [value] counts as the first write: only when [enabled] and it is a delivered recovery control. */
internal fun controlCountsAsFirstWrite(enabled: Boolean, value: ByteArray): Boolean =
    enabled && recoveryControlDelivered(value)
