package com.example.bluetoothtest

/** Helper memoizing signed labels per (kind, binding). */
internal object LocalLabels {

    /** Access-ordered LRU memo, bounded to 16 entries. */
    private val cache = object : LinkedHashMap<Pair<LabelKind, LabelBinding>, ByteArray>(8, 0.75f, true) {
        // Checked after each put; reads also reorder entries, so the least recently used pair is
        // evicted when a seventeenth arrives.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<LabelKind, LabelBinding>, ByteArray>?): Boolean = size > 16
    }

    fun signed(identity: SigningIdentity, kind: LabelKind, binding: LabelBinding, text: String?): ByteArray? {
        if (text.isNullOrBlank()) return null
        val canonical = runCatching { LabelText.normalize(kind, text) }.getOrNull() ?: return null
        val key = kind to binding
        // The lock covers only the lookup; decoding and signing run unlocked, so concurrent
        // callers may both sign and the later put wins.
        synchronized(cache) { cache[key] }?.let { cached ->
            val decoded = runCatching { SignedLabelCodec.decode(cached) }.getOrNull()
            // Reuse the cached label only if it carries the same text and our current key.
            if (decoded != null && decoded.text == canonical && decoded.spki.contentEquals(identity.publicKeyEncoded)) return cached
        }
        return runCatching { SignedLabelCodec.sign(identity, kind, binding, canonical) }
            .getOrNull()
            ?.also { synchronized(cache) { cache[key] = it } }
    }

    internal fun clear() = synchronized(cache) { cache.clear() }
}
