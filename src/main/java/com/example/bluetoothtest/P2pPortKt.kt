@file:JvmName("P2pPortKt")

package com.example.bluetoothtest

/**
 * Reads the current group. When no group is reported, falls back to the connection: no
 * connection info, or a formed group that could not be read, is Unknown; no formed group is
 * Absent.
 */
fun P2pPort.readGroup(done: (GroupRead) -> Unit) {
    // Connection info is only requested when no group is reported.
    requestGroup { group ->
        if (group != null) done(GroupRead.Present(group)) else requestConnection { connection ->
            done(
                when {
                    connection == null -> GroupRead.Unknown(false)
                    // A formed group whose details could not be read stays Unknown, never Absent.
                    connection.groupFormed -> GroupRead.Unknown(true)
                    else -> GroupRead.Absent
                },
            )
        }
    }
}
