/*
 * Copies a stream in 32 KiB chunks, hashing each chunk with SHA-256 before writing it and
 * enforcing a byte cap; copyBoundTo then compares the resulting hash against one checked earlier.
 */
package com.example.bluetoothtest

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/** Copies one stream to another while hashing the exact bytes written. */
object HashedCopy {
    fun copy(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long,
        onProgress: (Long) -> Unit = {},
    ): HashedResult {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Checked before hashing or writing, so the chunk that crosses the cap never reaches
            // the sink, though earlier chunks already have.
            check(total <= maxBytes) { "The file is larger than $maxBytes bytes" }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            onProgress(total)
        }
        return HashedResult(ReleaseSigner.hex(digest.digest()), total)
    }

    /** Copies the stream and fails unless its hash still matches [verifiedSha256]. */
    fun copyBoundTo(
        source: InputStream,
        sink: OutputStream,
        verifiedSha256: String,
        maxBytes: Long,
    ): HashedResult {
        val result = copy(source, sink, maxBytes)
        // Compared only after the whole stream is written, so a mismatch leaves the copied bytes
        // in the sink.
        if (!UpdateVerifier.sameBytes(verifiedSha256, result.sha256)) {
            throw HashMismatchException("The file changed between verification and installation")
        }
        return result
    }
}
