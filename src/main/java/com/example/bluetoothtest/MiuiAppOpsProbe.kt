package com.example.bluetoothtest

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * Reads MIUI's "start activities from the background" AppOps switch. Any
 * failure to read it, as on devices without that op, yields null.
 */
object MiuiAppOpsProbe {

    /** MIUI's AppOps code for starting activities from the background. */
    const val OP_BACKGROUND_START_ACTIVITY = 10021

    /**
     * 0 allowed, 1 ignored, 2 errored. Any other mode answers nothing.
     */
    fun interpret(mode: Int?): Boolean? = when (mode) {
        // MODE_DEFAULT and any other code return null, because they settle nothing either way.
        AppOpsManager.MODE_ALLOWED -> true
        AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> false
        else -> null
    }

    /** Checks the op for this app's own package and uid. */
    fun backgroundPopupGranted(context: Context): Boolean? =
        backgroundPopupGranted(
            context.packageName,
            Process.myUid(),
            reflectionReader(context),
        )

    /**
     * The reader is passed in so tests can supply modes; a reader that throws also yields null.
     */
    fun backgroundPopupGranted(
        packageName: String,
        uid: Int,
        reader: AppOpsReader,
    ): Boolean? = runCatching {
        interpret(reader.mode(OP_BACKGROUND_START_ACTIVITY, uid, packageName))
    }.getOrNull()

    // checkOpNoThrow(int, int, String) is hidden, so it is called by
    // reflection; any failure, or a result that is not an Int, reads as null.
    private fun reflectionReader(context: Context): AppOpsReader = AppOpsReader { op, uid, pkg ->
        runCatching {
            // A missing service or a failed cast throws inside runCatching, which yields null.
            val service =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // getMethod throws when the method is absent, so devices without it read as null.
            AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
            ).invoke(service, op, uid, pkg) as? Int
        }.getOrNull()
    }
}
