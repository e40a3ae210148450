/*
 * In debug builds where DebugContactControl allows it, opens the Meet verification screen from an
 * intent extra and passes show or scan commands through a one-shot file in the app's private files
 * directory. Callers read commands with takeCommand, which consumes the file, and publish the
 * current code with writeCode. Every entry point returns without effect outside debug builds or
 * when not allowed.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.util.Locale

/** Debug-only Meet screen opening with private-file show/scan command consumption. */
object DebugMeetControl {
  const val EXTRA = "debug_meet"
  const val COMMAND_FILE = "debug-meet-command"
  const val CODE_FILE = "debug-meet-code"
  private const val TAG = "BluetoothVideo"

  class Command(
    val mode: String,
    val code: String?,
    val confirm: Boolean?,
  )

  /** Opens the Meet screen when the debug extra asks for it. */
  fun handleIntent(context: Context, intent: Intent) {
    if (!BuildConfig.DEBUG ||
      intent.getStringExtra(EXTRA) != "open" ||
      !DebugContactControl.allowed(context)
    ) {
      return
    }
    /**
     * Removing the extra stops the same intent from opening the screen again if it is handled a
     * second time.
     */
    intent.removeExtra(EXTRA)
    Log.i(TAG, "BENCHMARK meet_debug result=opened")
    context.startActivity(
      VerifyContactActivity.intent(context).putExtra("verify_debug_meet", true),
    )
  }

  fun takeCommand(context: Context): Command? {
    if (!BuildConfig.DEBUG || !DebugContactControl.allowed(context)) return null
    val file = File(context.filesDir, COMMAND_FILE)
    if (!file.exists()) return null
    val text = runCatching { file.readText() }.getOrNull()
    // Deletes the file even when reading failed, so each command is consumed at most once;
    // unreadable text parses to null.
    file.delete()
    val command = parse(text)
    Log.i(TAG, "BENCHMARK meet_debug command=${command?.mode ?: "rejected"}")
    return command
  }

  fun writeCode(context: Context, code: String?) {
    if (!BuildConfig.DEBUG || !DebugContactControl.allowed(context)) return
    val file = File(context.filesDir, CODE_FILE)
    runCatching {
      // A null code removes the file; failures to write or delete are ignored.
      if (code == null) file.delete() else file.writeText("$code\n")
    }
  }

  /**
   * The first trimmed line picks the mode. A scan needs a second line that passes both Bvmid2
   * checks, and takes an optional third line of yes or no; any other third line leaves confirm
   * null. Unknown modes and rejected codes return null.
   */
  internal fun parse(text: String?): Command? {
    val input = text?.lines()?.map(String::trim) ?: return null
    return when (input.firstOrNull()) {
      "show" -> Command("show", null, null)
      "scan" -> {
        val code = input.getOrNull(1) ?: ""
        if (!Bvmid2.looksLikeBvmid2(code) || Bvmid2.tryParse(code) == null) return null
        val confirm = when (input.getOrNull(2)?.lowercase(Locale.ROOT)) {
          "yes" -> true
          "no" -> false
          else -> null
        }
        Command("scan", code, confirm)
      }
      else -> null
    }
  }
}
