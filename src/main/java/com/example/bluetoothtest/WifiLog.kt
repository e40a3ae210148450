package com.example.bluetoothtest

import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The only sink. Every line is `subject: key=v | key=v`. Writing goes
 * through [sink], which can be replaced.
 *
 * Two enforcement rules are applied inside [line] and cannot be bypassed by
 * callers:
 *
 *  1. Keys in [FORBIDDEN_KEYS] have their *values* replaced with the literal
 *     `redacted` unless the value is already a [hash] token. The keys are
 *     still present, so the line shape is stable; the content never is.
 *  2. Any value containing anything shaped like a colon-hex run, a 12-hex
 *     MAC run or a long hex run is replaced with the literal `redacted`.
 */
object WifiLog {

    /** Default sink: logcat under tag `BluetoothVideo`, prefixed with `BENCHMARK ` in debug builds. */
    @Volatile
    var sink: (String) -> Unit = emit@{ line ->
        val out = (if (BuildConfig.DEBUG) "BENCHMARK " else "") + line
        // runCatching keeps a failing Log call from throwing into whichever producer emitted the
        // line; the line is then lost.
        runCatching { Log.i("BluetoothVideo", out) }
    }

    /**
     * Per-process random salt, so the same identifier hashes to different
     * tokens in two processes.
     */
    private val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /**
     * Keys whose values are third-party identifiers. Presence is fine; the
     * value is logged only if it is already a [hash] token, else `redacted`.
     */
    val FORBIDDEN_KEYS: Set<String> = setOf(
        "ssid", "name", "mac", "addr", "address", "ip", "ipv6",
        "ticket", "key", "pmk", "psk", "svc", "service",
    )

    /**
     * Matches only "h:" plus exactly 16 lowercase hex characters, the shape hash returns.
     * Uppercase or longer tokens do not match.
     */
    private val HASH_SHAPE = Regex("^h:[0-9a-f]{16}$")

    /**
     * Shapes that must never reach a log, whatever key they arrive under:
     * grouped MACs, bare 12-hex MAC runs, colon-hex (e.g. IPv6) and any
     * contiguous hex run of 16 or more characters.
     *
     * The 12-hex run is bounded by non-alphanumeric lookarounds rather than
     * `\b`, so a run preceded by `_` is still caught.
     */
    private val REDACTED_SHAPES: List<Regex> = listOf(
        Regex("(?i)([0-9a-f]{2}[:-]){5}[0-9a-f]{2}"),
        Regex("(?i)(?<![0-9a-z])[0-9a-f]{12}(?![0-9a-z])"),
        Regex("(?i)[0-9a-f]{0,4}(:[0-9a-f]{0,4}){2,}"),
        // A long contiguous hex run. Redacted before the 64-char truncation
        // so an allowed key can never emit one.
        Regex("(?i)[0-9a-f]{16,}"),
    )

    /** Salted, truncated digest token. Same input + same process = same token. */
    fun hash(value: String): String {
        // The salt goes in before the UTF-8 value. Changing that order changes every token, so
        // tokens from the two orders cannot be compared.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(salt)
            update(value.toByteArray(Charsets.UTF_8))
        }.digest()
        val hex = StringBuilder(16)
        // Only the first 8 of the 32 digest bytes are kept, giving 16 hex characters. For example,
        // byte 0xA7 becomes "a7".
        for (i in 0 until 8) {
            val b = digest[i].toInt() and 0xff
            hex.append("0123456789abcdef"[b ushr 4]).append("0123456789abcdef"[b and 0xf])
        }
        return "h:$hex"
    }

    /**
     * Compose one line. Null-valued fields are dropped so producers can pass
     * optional facts without branching. Field order is preserved.
     */
    fun line(name: String, vararg fields: Pair<String, Any?>): String =
        "$name: ${join(fields)}"

    fun upgrade(event: String, vararg fields: Pair<String, Any?>): String =
        line("wifi_upgrade", "event" to event, *fields)

    fun caps(vararg fields: Pair<String, Any?>): String = line("wifi_caps", *fields)

    fun carrier(hop: String, requested: String, effective: String, reason: String): String =
        line("carrier", "hop" to hop, "requested" to requested, "effective" to effective, "reason" to reason)

    fun discovery(event: String, vararg fields: Pair<String, Any?>): String =
        line("wifi_discovery", "event" to event, *fields)

    fun switches(carrier: Boolean, widerReach: Boolean, direct: Boolean): String =
        line("wifi_switches",
            "carrier" to onOff(carrier),
            "wider" to onOff(widerReach),
            "direct" to onOff(direct),
        )

    /** Hands a finished line to [sink]. */
    fun emit(body: String) {
        sink(body)
    }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    /** Join, dropping nulls, enforcing rules 1 and 2. */
    private fun join(fields: Array<out Pair<String, Any?>>): String =
        fields.filter { it.second != null }.joinToString(" | ") { (key, raw) ->
            val value = raw.toString()
            val out = when {
                // The forbidden-key test sees the raw toString, before clean. A hash token under
                // such a key passes unchanged, and any other value is redacted whatever its
                // length.
                key in FORBIDDEN_KEYS && !HASH_SHAPE.matches(value) -> "redacted"
                else -> clean(raw)
            }
            "$key=$out"
        }

    /** The substitutions applied by [line]: separators → `_`, identifier shapes → `redacted`, then the 64-char cap. */
    fun clean(value: Any?): String {
        // Never null from join, which drops null values first.
        if (value == null) return ""
        val s = value.toString()
        // A token already shaped as h:<16 hex> is what [hash] emits.
        if (HASH_SHAPE.matches(s)) return s
        // `|` `\t` and newlines would forge extra fields or split the single
        // line; flatten them before anything else looks.
        var out = s.map { if (it == '|' || it == '\t' || it == '\n' || it == '\r' || it == ' ') '_' else it }.joinToString("")
        // Checked on the whole flattened value before the 64-char cap, so a hex run past position
        // 64 still redacts it. The colon pattern matches any two colons, so "12:30:45" becomes
        // redacted.
        if (REDACTED_SHAPES.any { it.containsMatchIn(out) }) return "redacted"
        if (out.length > 64) out = out.substring(0, 64)
        return out
    }
}
