/*
 * Builds a DirectGroupRecord whose names persist in a sealed file in the no-backup directory,
 * passing each read, write and delete straight to that file. Record failures become a
 * direct-carrier abort log whose reason joins the operation name with a wipe or unavailable
 * suffix, chosen by WipeGuard.active when reported.
 */
@file:JvmName("DirectGroupRecordKt")

package com.example.bluetoothtest

import android.content.Context
import java.io.File

/**
 * The group record kept in the app's no-backup directory, sealed with the
 * identity at-rest cipher. Failures are logged as direct-carrier aborts.
 */
fun directGroupRecord(context: Context): DirectGroupRecord {
    // The cipher is passed as a lambda rather than obtained here, so SealedTextFile decides when
    // to call it.
    val sealed = SealedTextFile(
        File(context.applicationContext.noBackupFilesDir, "direct-groups.sealed"),
        { IdentityVerification.atRestCipher() },
    )
    // For example, a failed tryRemove while no wipe is active logs reason
    // record_remove_unavailable.
    return DirectGroupRecord(
        storage = object : DirectGroupRecord.Storage {
            @Throws(SealedTextUnavailable::class)
            override fun read(): String? = sealed.read()
            override fun write(text: String) {
                sealed.write(text)
            }
            override fun delete() {
                sealed.delete()
            }
        },
        onError = { op ->
            WifiLog.emit(
                WifiLog.upgrade(
                    "abort",
                    "carrier" to "direct",
                    "reason" to "record_$op${if (WipeGuard.active) "_wipe" else "_unavailable"}",
                )
            )
        },
    )
}
