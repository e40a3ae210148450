/*
 * Handles a minimal HTTP/1.x exchange for serving a page and an APK file behind a secret path
 * token. readRequest parses the request line and headers from a stream under fixed size limits.
 * route then checks the method and target and compares the token in constant time to choose a
 * Route. parseRange turns a Range header into a full, partial or unsatisfiable response for a body
 * of known length. The object keeps no state, and the caller owns the stream.
 */
package com.example.bluetoothtest

import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

object OfflineHttp {
    sealed class Route {
        object BadRequest : Route()
        object PageRedirect : Route()
        object Page : Route()
        object Apk : Route()
        object NotFound : Route()
        object MethodNotAllowed : Route()
    }

    sealed class RangeResult {
        object Full : RangeResult()
        object Unsatisfiable : RangeResult()
        data class Partial(val start: Long, val endInclusive: Long) : RangeResult() {
            val length: Long get() = endInclusive - start + 1
        }
    }

    data class Request(
        val method: String,
        val target: String,
        val headers: Map<String, String>
    )

    const val MAX_REQUEST_LINE = 2048
    const val MAX_HEADER_BYTES = 8192
    const val MAX_HEADERS = 50

    fun route(
        method: String,
        target: String,
        token: String,
        apkFileName: String
    ): Route {
        if (method != "GET" && method != "HEAD") return Route.MethodNotAllowed
        if (!target.startsWith("/") || target.length > MAX_REQUEST_LINE) return Route.BadRequest
        // Query strings, fragments, percent escapes, backslashes, spaces and non-printable-ASCII
        // characters are never decoded; any of them yields NotFound.
        if (target.any { it == '?' || it == '#' || it == '%' || it == '\\' || it !in '!'..'~' }) {
            return Route.NotFound
        }
        val path = target.substring(1)
        val tokenEnd = path.indexOf('/')
        // "/abc" gives token "abc" and a null rest, which redirects. "/abc/" gives an empty rest,
        // which serves the page. "/abc/x.apk" matches only if "x.apk" equals apkFileName.
        val requestToken = if (tokenEnd < 0) path else path.substring(0, tokenEnd)
        val rest = if (tokenEnd < 0) null else path.substring(tokenEnd + 1)
        if (!constantTimeEquals(requestToken, token)) return Route.NotFound
        return when {
            rest == null -> Route.PageRedirect
            rest.isEmpty() -> Route.Page
            rest == apkFileName -> Route.Apk
            else -> Route.NotFound
        }
    }

    fun constantTimeEquals(a: String, b: String): Boolean {
        // MessageDigest.isEqual compares the UTF-8 bytes, and its running time does not depend on
        // where the first difference lies.
        return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }

    fun parseRange(header: String?, length: Long): RangeResult {
        if (header == null) return RangeResult.Full
        val value = header.trim()
        // Only a single "bytes=" range is honoured. A non-bytes unit, a list of ranges or a
        // malformed spec falls back to the whole body.
        if (!value.startsWith("bytes=", ignoreCase = true)) return RangeResult.Full
        val spec = value.substring(6).trim()
        if (spec.contains(',')) return RangeResult.Full
        val dash = spec.indexOf('-')
        if (dash < 0) return RangeResult.Full
        val startText = spec.substring(0, dash).trim()
        val endText = spec.substring(dash + 1).trim()
        if (!startText.all { it.isDigit() } || !endText.all { it.isDigit() }) return RangeResult.Full
        // At most 18 digits keeps toLong from overflowing a Long.
        if (startText.length > 18 || endText.length > 18) return RangeResult.Full
        if (startText.isEmpty()) {
            if (endText.isEmpty()) return RangeResult.Full
            val suffix = endText.toLong()
            // For the suffix form "-500" with length 1200, start = 700, giving Partial(700, 1199).
            // A suffix longer than the body starts at 0.
            if (suffix == 0L || length == 0L) return RangeResult.Unsatisfiable
            val start = (length - suffix).coerceAtLeast(0L)
            return RangeResult.Partial(start, length - 1)
        }
        val start = startText.toLong()
        val end = if (endText.isEmpty()) length - 1 else endText.toLong()
        // With length 100, "50-" gives Partial(50, 99), "50-500" clamps the end to 99, and "100-"
        // is Unsatisfiable.
        if (start >= length) return RangeResult.Unsatisfiable
        // A reversed range such as "9-3" is ignored, and the body is served in full.
        if (end < start) return RangeResult.Full
        return RangeResult.Partial(start, end.coerceAtMost(length - 1))
    }

    fun readRequest(input: InputStream): Request? {
        val first = readLine(input, MAX_REQUEST_LINE) ?: return null
        val parts = first.split(' ')
        // The request line must have exactly three fields separated by single spaces.
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null

        val headers = HashMap<String, String>()
        var total = 0
        while (true) {
            val line = readLine(input, MAX_HEADER_BYTES) ?: return null
            if (line.isEmpty()) break
            // The +2 counts the CRLF against MAX_HEADER_BYTES. Exceeding that budget or
            // MAX_HEADERS rejects the whole request.
            total += line.length + 2
            if (total > MAX_HEADER_BYTES || headers.size >= MAX_HEADERS) return null
            val colon = line.indexOf(':')
            // Lines with no colon, or with the colon first, are skipped. Names are lowercased, and
            // a repeated name keeps its last value.
            if (colon > 0) {
                headers[line.substring(0, colon).trim().lowercase(Locale.US)] =
                    line.substring(colon + 1).trim()
            }
        }
        return Request(parts[0], parts[1], headers)
    }

    /**
     * Reads one byte at a time, so nothing past the LF is consumed. Each byte maps directly to one
     * char. The method returns null at end of stream or when the line is longer than limit.
     */
    private fun readLine(input: InputStream, limit: Int): String? {
        val out = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) break
            if (out.length >= limit) return null
            out.append(byte.toChar())
        }
        if (out.endsWith("\r")) out.setLength(out.length - 1)
        return out.toString()
    }
}
