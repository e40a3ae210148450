package com.example.bluetoothtest

import java.text.Normalizer

/**
 * What a label is allowed to look like, before it is signed or before it is shown.
 *
 * Refusal, never laundering: [normalize] checks the exact form and rejects anything else.
 *
 * Canonical form: Unicode NFC, single spaces, trimmed, allowed classes only, length limits, no
 * combining marks stacked more than [MAX_COMBINING_RUN] deep, no disallowed script mixes and
 * nothing that looks like a handle.
 */
object LabelText {

    /** The longest run of combining marks allowed after one base character. */
    const val MAX_COMBINING_RUN = 3

    /** Check-mark look-alikes that are never allowed in a label. */
    private val CHECK_MARKS = setOf(0x2713, 0x2714, 0x2705, 0x2611, 0x1F5F8)

    /** General categories that are never allowed in a label. */
    private val REJECTED_TYPES = setOf(
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt(),
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.UNASSIGNED.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
    )

    /** True when [text] is exactly what [normalize] would return for it. */
    fun isCanonical(kind: LabelKind, text: String): Boolean =
        runCatching { normalize(kind, text) == text }.getOrDefault(false)

    /** A reason to reject, or null when it may be signed and shown as typed. */
    fun rejection(kind: LabelKind, text: String): String? = try {
        // Input that normalizes cleanly but differs from its normal form is refused. For example,
        // "Ann  Lee" (two spaces) becomes "Ann Lee", so this returns "not canonical".
        if (normalize(kind, text) == text) null else "not canonical"
    } catch (error: IllegalArgumentException) {
        // The reason is the message of the require that failed, for example "too long" or "mixed
        // scripts".
        error.message ?: "invalid"
    }

    /** The canonical form of [text], or [IllegalArgumentException] with a short reason. */
    fun normalize(kind: LabelKind, text: String): String {
        // Whitespace is collapsed before NFC, so the byte limit and every later check see the
        // final text.
        val canonical = Normalizer.normalize(collapseWhitespace(text), Normalizer.Form.NFC)
        require(canonical.isNotEmpty()) { "empty" }
        // The limit is in bytes, not characters. PERSON_NAME (32 bytes) fits 32 ASCII letters but
        // only 10 three-byte CJK characters, since 11 would take 33 bytes.
        require(canonical.toByteArray(Charsets.UTF_8).size <= kind.maxBytes) { "too long" }
        var combining = 0
        canonical.codePoints().forEach { cp ->
            require(Character.getType(cp) !in REJECTED_TYPES) { "control, format or unassigned character" }
            require(cp !in CHECK_MARKS) { "check mark" }
            when (Character.getType(cp)) {
                Character.NON_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt() -> {
                    combining += 1
                    // Only non-spacing and enclosing marks count, and any other code point resets
                    // the run, so the fourth consecutive mark is refused.
                    require(combining <= MAX_COMBINING_RUN) { "stacked combining marks" }
                }
                else -> combining = 0
            }
        }
        require(scriptsAllowed(canonical)) { "mixed scripts" }
        require(!looksLikeHandle(canonical)) { "looks like a handle" }
        // Reserved name forms are refused for person names.
        if (kind == LabelKind.PERSON_NAME) {
            // This check runs last, so any earlier reason is reported first.
            require(!NameTextRules.isReserved(canonical)) { "reserved_form" }
        }
        return canonical
    }

    /** All whitespace (not only spaces) becomes single spaces, ends are trimmed. */
    private fun collapseWhitespace(text: String): String {
        val out = StringBuilder(text.length)
        var pendingSpace = false
        var started = false
        text.codePoints().forEach { cp ->
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // Whitespace before the first visible character is dropped. A space is written
                // only ahead of a following character, so trailing whitespace never appears.
                pendingSpace = started
            } else {
                if (pendingSpace) out.append(' ')
                out.appendCodePoint(cp)
                pendingSpace = false
                started = true
            }
        }
        return out.toString()
    }

    /**
     * Mixed-script check, with the scripts that are commonly combined excepted: Latin+Han with
     * Japanese kana, Bopomofo or Hangul is allowed, Latin+Cyrillic and Latin+Greek are refused.
     */
    internal fun scriptsAllowed(text: String): Boolean {
        val scripts = LinkedHashSet<Character.UnicodeScript>()
        text.codePoints().forEach { cp ->
            val script = Character.UnicodeScript.of(cp)
            // Digits, punctuation and combining marks fall under these pseudo-scripts and never
            // count as a second script.
            if (script != Character.UnicodeScript.COMMON &&
                script != Character.UnicodeScript.INHERITED &&
                script != Character.UnicodeScript.UNKNOWN
            ) {
                scripts += script
            }
        }
        if (scripts.size <= 1) return true
        val legitimate = listOf(
            setOf(
                Character.UnicodeScript.LATIN,
                Character.UnicodeScript.HAN,
                Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA,
            ),
            setOf(Character.UnicodeScript.LATIN, Character.UnicodeScript.HAN, Character.UnicodeScript.BOPOMOFO),
            setOf(Character.UnicodeScript.LATIN, Character.UnicodeScript.HAN, Character.UnicodeScript.HANGUL),
        )
        // Any subset of one group passes, for example Latin with Hiragana. Hiragana with Hangul
        // fits no group.
        if (legitimate.any { it.containsAll(scripts) }) return true
        // Any other pair that includes Latin passes unless the partner is Cyrillic or Greek. Two
        // non-Latin scripts outside the groups fail.
        if (Character.UnicodeScript.LATIN in scripts && scripts.size == 2) {
            val other = scripts.first { it != Character.UnicodeScript.LATIN }
            return other != Character.UnicodeScript.CYRILLIC && other != Character.UnicodeScript.GREEK
        }
        return false
    }

    /** The short handle shape (`aaaaa-bbbbb`) or anything that [IdentityHandle] parses as a handle. */
    internal fun looksLikeHandle(text: String): Boolean {
        // NFKC folds full-width letters and digits to ASCII, so full-width forms still match the
        // handle shape.
        val folded = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        if (folded.matches(Regex("^[0-9a-z]{5}-[0-9a-z]{5}$"))) return true
        // A label made only of digits is never treated as a handle, whatever IdentityHandle would
        // make of it.
        if (folded.all { it in '0'..'9' }) return false
        return IdentityHandle.parse(folded) != null || IdentityHandle.parseShort(folded) != null
    }
}
