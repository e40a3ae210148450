/*
 * Starts OfflineAppShareServer on loopback over a temporary file of patterned bytes. Plain
 * HttpURLConnection requests then check the page at the token URL, the full file, a ranged resume
 * and the redirect for a missing trailing slash. Any wrong or missing token must get 404. The
 * server's request counter confirms that only real file fetches are counted.
 */
package com.example.bluetoothtest

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A11: the offline app share serves this APK over HTTP to a phone on the same group. */
class OfflineAppShareServerTest {

    /**
     * Redirects are not followed, so the Location header stays visible. Codes of 400 and up are
     * read from errorStream, and a missing stream gives an empty body. The connection is always
     * disconnected.
     */
    private fun get(url: String, range: String? = null): Triple<Int, ByteArray, String?> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.instanceFollowRedirects = false
        range?.let { connection.setRequestProperty("Range", it) }
        return try {
            val code = connection.responseCode
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            Triple(code, body, connection.getHeaderField("Location"))
        } finally {
            connection.disconnect()
        }
    }

    @Test
    fun servesTheApkOnLoopbackAndRefusesABadToken() {
        val apk = File.createTempFile("share", ".apk").apply { deleteOnExit() }
        // Each byte depends on its index, so data from a wrong offset would not match.
        val bytes = ByteArray(200_000) { (it * 31 + 7).toByte() }
        apk.writeBytes(bytes)
        val token = OfflineAppSharePolicy.randomToken()
        val name = AppSharePolicy.shareFileName("0.6.0-beta", 14)
        val page = OfflineAppSharePolicy.pageHtml(
            OfflineAppSharePolicy.PageInfo("App", "0.6.0-beta", 14, bytes.size.toLong(), name, "ab".repeat(32), emptyList(), false, true),
        )
        // use closes the server when the block ends; start() returns the port the server is bound
        // to.
        OfflineAppShareServer(InetAddress.getLoopbackAddress(), token, apk, name, page).use { server ->
            val base = "http://127.0.0.1:${server.start()}"
            val (pageCode, pageBody, _) = get(OfflineAppSharePolicy.pageUrl("127.0.0.1", server.port, token))
            assertEquals(200, pageCode)
            assertTrue(String(pageBody).contains(name))

            val (code, body, _) = get("$base/$token/$name")
            assertEquals(200, code)
            assertArrayEquals(bytes, body)
            // A resumed download gets the rest of the file.
            val (partialCode, partial, _) = get("$base/$token/$name", "bytes=150000-")
            // "bytes=150000-" asks for offset 150000 to the end, so a 206 must carry the last
            // 50000 bytes.
            assertEquals(206, partialCode)
            assertArrayEquals(bytes.copyOfRange(150_000, bytes.size), partial)
            // The token path without its trailing slash is answered with a Location that adds the
            // slash.
            assertEquals("/$token/", get("$base/$token").third)

            // A wrong or missing token finds nothing, not even the page.
            val wrong = OfflineAppSharePolicy.randomToken()
            assertEquals(404, get("$base/$wrong/$name").first)
            assertEquals(404, get("$base/$wrong/").first)
            assertEquals(404, get("$base/$name").first)
            // Only the full and the ranged file fetches are counted; the page and the 404s add
            // nothing.
            assertEquals(2, server.apkRequests.get())
        }
    }
}
