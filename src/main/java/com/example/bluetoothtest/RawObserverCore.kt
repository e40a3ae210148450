package com.example.bluetoothtest

/**
 * Observer for a marker planted in advertised service data. Feed it every scan result's service
 * data as hex; it reports results whose data contains the marker, logs at most one payload dump
 * per address within the rate limit, and keeps per-address first/last/count statistics.
 *
 * Matching is a raw substring search on the lowercased hex. When it hits, [extractSection] also
 * tries to find the marker's enclosing AD section by walking the `[length][type][data...]`
 * framing from the start, so the section reported in [summaryLine] has verified boundaries
 * rather than guessed ones.
 */
class RawObserverCore(
  /** Lowercase hex-without-separators substring to search for. */
  val match: String,
  /** Minimum gap between payload dumps from the same address. */
  private val rateLimitMs: Long = 1000L
) {
  /** Most recent marker section found by [extractSection]; kept for the summary line. */
  private var payload: String? = null
  private val lastLoggedMs = HashMap<String, Long>()

  private class Seen(val firstMs: Long, var lastMs: Long, var count: Int)
  /**
   * Insertion order makes the summary list addresses in the order they first matched.
   */
  private val seen = LinkedHashMap<String, Seen>()

  /**
   * Evaluate one scan result (its service-data bytes rendered as hex).
   * Returns the lowercased hex to log, or null if it doesn't contain [match] or is a
   * rate-limited repeat from the same address.
   */
  fun onResult(address: String, rawHex: String, nowMs: Long): String? {
    val hex = rawHex.lowercase()
    if (!hex.contains(match)) return null
    // Keep the marker's enclosing AD section, if the framing parses, for the summary line.
    val section = extractSection(hex, match)
    // If a result's framing doesn't parse, the previous section is kept rather than cleared.
    if (section != null) payload = section
    // Track first/last/count per address for the end-of-run summary, independent of logging.
    val entry = seen[address]
    if (entry == null) {
      seen[address] = Seen(nowMs, nowMs, 1)
    } else {
      entry.lastMs = nowMs
      entry.count++
    }
    val last = lastLoggedMs[address]
    // A gap equal to the limit still logs: with a 1000 ms limit, a dump at 5000 suppresses 5999
    // but not 6000. Suppressed results don't move the window.
    if (last != null && nowMs - last < rateLimitMs) return null
    lastLoggedMs[address] = nowMs
    return hex
  }

  /** One-line end-of-run roll-up: the payload plus first/last/count per matching address. */
  fun summaryLine(nowMs: Long): String {
    val addrs = seen.entries.joinToString(prefix = "[", postfix = "]") { (a, s) ->
      "$a(first=${s.firstMs},last=${s.lastMs},count=${s.count})"
    }
    return "BENCHMARK raw_observer_summary: payload=${payload ?: "none"} | addresses=$addrs | now=$nowMs"
  }

  companion object {
    private const val DIGITS = "0123456789abcdef"

    /** Lowercase hex of a byte array. */
    fun hex(bytes: ByteArray): String {
      val out = StringBuilder(bytes.size * 2)
      for (b in bytes) {
        // Bytes are signed, so masking is needed: -1 becomes 255 and renders as "ff" instead of
        // giving a negative index.
        val v = b.toInt() and 0xFF
        out.append(DIGITS[v ushr 4]).append(DIGITS[v and 0xF])
      }
      return out.toString()
    }

    /** A normalized match must be non-empty lowercase hex. */
    private val HEX = Regex("^[0-9a-f]+$")

    /**
     * Lowercases [raw] and strips spaces and colons; returns null if the result is empty or not hex.
     */
    fun normalizeMatch(raw: String?): String? {
      val s = raw?.lowercase()?.replace(" ", "")?.replace(":", "") ?: return null
      return if (s.isNotEmpty() && HEX.matches(s)) s else null
    }

    /**
     * Walks the `[length][type][data...]` framing of [rawHex] from the beginning and returns the
     * first section whose hex contains [match], as the section's own bytes exactly as they sat in
     * the input.
     *
     * Returns null if framing breaks first (zero length, section overruns the buffer) or no
     * section contains [match]; an empty [rawHex] simply yields null.
     */
    fun extractSection(rawHex: String, match: String): String? {
      var pos = 0
      // A length byte needs two hex chars, so a trailing single nibble ends the walk.
      while (pos + 2 <= rawHex.length) {
        val len = rawHex.substring(pos, pos + 2).toInt(16)
        if (len == 0) return null // zero-length section; no data bytes possible
        // The length byte counts type plus data but not itself: "020106" has length 2, so the
        // section ends 6 chars in.
        val end = pos + 2 + len * 2
        if (end > rawHex.length) return null // length runs past end of buffer
        val section = rawHex.substring(pos, end)
        if (section.contains(match)) return section
        pos = end
      }
      return null
    }
  }
}
