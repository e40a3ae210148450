package com.example.bluetoothtest

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.random.Random

/**
 * End-to-end byte verification over a freshly opened LE CoC: the initiator writes a random
 * 1024-byte payload, the responder echoes it back, and the payload must round-trip byte-exact.
 * Runs only when both the live switch and an active registry entry ask for it.
 */
internal object CocEchoVerify {
  /** Fixed echo payload size. */
  const val ECHO_BYTES = 1024

  /** Deadline covering the whole echo exchange. */
  const val TIMEOUT_MS = 4_000L

  /**
   * Every frame starts with these four bytes; readFrame rejects any header that does not.
   */
  private val MAGIC = byteArrayOf(0x4D, 0x4C, 0x45, 0x43) // "MLEC"
  /**
   * Header layout: 4 magic bytes, then the length as big-endian u16. 1024 is sent as 0x04 0x00.
   */
  private const val HEADER_BYTES = 6 // magic + u16 BE payload length

  /** Effective enable: the live switch AND an active entry without a component that asks for the echo. */
  fun enabled(
    switchOn: Boolean = CocSwitches.echoVerify,
    policy: () -> ResolvedDevicePolicy = CocPolicy::current,
  ): Boolean = switchOn && policy().active.any { entry ->
    entry.component == null && entry.effects.any { it is CocEchoVerification }
  }

  data class Result(val ok: Boolean, val reason: String, val elapsedMs: Long)

  /**
   * Initiator side: write a filled payload, read the echo, compare byte-exact. The [closer] is
   * closed by the deadline watchdog to break a hung exchange.
   */
  fun initiate(
    input: InputStream,
    output: OutputStream,
    closer: Closeable,
    owner: String,
    log: (String) -> Unit,
    timeoutMs: Long = TIMEOUT_MS,
    nowMs: () -> Long = System::currentTimeMillis,
    fill: (ByteArray) -> Unit = { it: ByteArray -> Random.nextBytes(it) },
  ): Result {
    val t0 = nowMs()
    // The watchdog closes the channel so a blocked write or read throws IOException instead of
    // hanging. The catch then reports it as "timeout".
    val deadline = CocDeadline("CocEchoVerify", timeoutMs) {
      runCatching { closer.close() }
    }
    val result = try {
      val payload = ByteArray(ECHO_BYTES).also(fill)
      output.write(frame(payload))
      output.flush()
      val echo = readFrame(DataInputStream(input))
      if (echo.contentEquals(payload)) {
        Result(ok = true, reason = "ok", elapsedMs = nowMs() - t0)
      } else {
        Result(ok = false, reason = "payload_mismatch", elapsedMs = nowMs() - t0)
      }
    } catch (e: IOException) {
      // deadline.expired tells a watchdog-forced close apart from a genuine I/O error with the
      // same exception.
      val reason = if (deadline.expired) "timeout" else "io_${e::class.java.simpleName}"
      Result(ok = false, reason = reason, elapsedMs = nowMs() - t0)
    } finally {
      // Cancelled on every path, including mismatch and I/O failure.
      deadline.cancel()
    }
    // Failures are logged and returned, never thrown. A caller that wants an exception builds one
    // with failure().
    log(logLine("initiator", owner, result))
    return result
  }

  /** Responder side: read one frame and echo its payload back unchanged. */
  fun respond(
    input: InputStream,
    output: OutputStream,
    closer: Closeable,
    owner: String,
    log: (String) -> Unit,
    timeoutMs: Long = TIMEOUT_MS,
    nowMs: () -> Long = System::currentTimeMillis,
  ): Result {
    val t0 = nowMs()
    val deadline = CocDeadline("CocEchoRespond", timeoutMs) {
      runCatching { closer.close() }
    }
    val result = try {
      val payload = readFrame(DataInputStream(input))
      output.write(frame(payload))
      output.flush()
      // The responder reports ok once the echo is flushed; it never learns whether the initiator's
      // comparison passed.
      Result(ok = true, reason = "ok", elapsedMs = nowMs() - t0)
    } catch (e: IOException) {
      val reason = if (deadline.expired) "timeout" else "io_${e::class.java.simpleName}"
      Result(ok = false, reason = reason, elapsedMs = nowMs() - t0)
    } finally {
      deadline.cancel()
    }
    log(logLine("responder", owner, result))
    return result
  }

  internal fun frame(payload: ByteArray): ByteArray {
    // Both callers already pass exactly ECHO_BYTES: initiate allocates that size, and readFrame
    // rejects any other length.
    require(payload.size == ECHO_BYTES) { "echo payload must be $ECHO_BYTES bytes" }
    return MAGIC + byteArrayOf((payload.size ushr 8).toByte(), payload.size.toByte()) + payload
  }

  @Throws(IOException::class)
  private fun readFrame(input: DataInputStream): ByteArray {
    val header = ByteArray(HEADER_BYTES)
    try {
      // EOF is rewrapped so the message says whether the peer closed before or inside the frame.
      // Both still reach the IOException catch.
      input.readFully(header)
    } catch (e: EOFException) {
      throw IOException("echo: socket closed before the header", e)
    }
    if (!header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
      throw IOException("echo: bad magic")
    }
    // Masking with 0xFF undoes Kotlin's signed bytes. For example, 0x04, 0x00 gives 1024.
    val len = ((header[4].toInt() and 0xFF) shl 8) or (header[5].toInt() and 0xFF)
    // Any other length is rejected before allocating, so a corrupt header never leads to a read of
    // up to 65535 bytes.
    if (len != ECHO_BYTES) {
      throw IOException("echo: bad length $len")
    }
    val payload = ByteArray(len)
    try {
      input.readFully(payload)
    } catch (e: EOFException) {
      throw IOException("echo: socket closed inside the payload", e)
    }
    return payload
  }

  private fun logLine(side: String, owner: String, result: Result): String =
    "BENCHMARK coc_echo: side=$side | owner=$owner | ok=${result.ok} | " +
      "reason=${result.reason} | elapsedMs=${result.elapsedMs} | bytes=$ECHO_BYTES"

  /**
   * Builds the exception but does not throw it.
   */
  fun failure(result: Result): IOException =
    IOException("LE CoC echo verification failed (${result.reason}) after ${result.elapsedMs} ms")
}
