package com.example.bluetoothtest

/**
 * Names of the direct groups this device created, stored newline-separated
 * inside one [Storage] payload. Only the newest [maxNames] entries are kept.
 */
class DirectGroupRecord(
    private val storage: Storage,
    private val maxNames: Int = DirectLimits.RECORD_MAX_NAMES,
    private val onError: (String) -> Unit = {},
) {
    @Throws(SealedTextUnavailable::class)
    fun add(name: String): Unit = synchronized(this) {
        val names = namesLocked()
        // A name already present keeps its position, and storage is not rewritten.
        if (name in names) return
        // The oldest names drop first: with maxNames 8, adding a ninth name discards the first
        // one.
        val updated = (names + name).takeLast(maxNames)
        storage.write(updated.joinToString(separator = "\n"))
    }

    @Throws(SealedTextUnavailable::class)
    fun contains(name: String): Boolean = synchronized(this) {
        namesLocked().any { it == name }
    }

    @Throws(SealedTextUnavailable::class)
    fun remove(name: String): Unit = synchronized(this) {
        val updated = namesLocked() - name
        // When no names are left, the payload is deleted instead of written as an empty string.
        if (updated.isEmpty()) storage.delete() else storage.write(updated.joinToString("\n"))
    }

    @Throws(SealedTextUnavailable::class)
    fun names(): List<String> = synchronized(this) { namesLocked() }

    fun clear() = synchronized(this) { storage.delete() }

    // Null means the read failed; false means the name is absent.
    fun containsOrNull(name: String): Boolean? = attempt("read") { contains(name) }
    fun namesOrNull(): List<String>? = attempt("read") { names() }
    // remove returns Unit, which is non-null, so only a caught exception yields false.
    fun tryRemove(name: String): Boolean = attempt("remove") { remove(name) } != null
    fun tryClear(): Boolean = attempt("clear") { clear() } != null

    private fun <T> attempt(op: String, block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        // Any storage error is reported to onError with the operation name
        // and turns into null instead of propagating; a failing callback is
        // swallowed as well.
        runCatching {
            onError(op)
        }
        null
    }

    // Each caller holds this object's monitor. A null payload reads as an empty list, and blank
    // lines are skipped.
    @Throws(SealedTextUnavailable::class)
    private fun namesLocked(): List<String> =
        storage.read()
            ?.lineSequence()
            ?.filter(String::isNotBlank)
            ?.toList()
            ?: emptyList()

    interface Storage {
        @Throws(SealedTextUnavailable::class)
        fun read(): String?
        fun write(text: String)
        fun delete()
    }
}
