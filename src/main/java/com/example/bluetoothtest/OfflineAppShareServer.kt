/*
 * Serves one HTML page and one file over HTTP/1.1, answering a single request per connection.
 * start binds the listening socket and runs an accept thread that filters remote addresses, caps
 * concurrent connections with a semaphore, records each socket in a shared set and hands it to a
 * fixed worker pool. Workers parse and route each request through OfflineHttp, write headers with
 * writeHead and stream the file with serveApk and copy. close sets the shared closed flag, which
 * ends the accept and copy loops, and closes the listening socket and every registered socket.
 * start may succeed only once, and never after close.
 */
package com.example.bluetoothtest

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Minimal HTTP GET/HEAD server that shares one APK file, with byte-Range
 * support, a bounded worker pool, a read timeout and a connection cap.
 */
class OfflineAppShareServer(
    /** Local address to listen on. */
    private val bindAddress: InetAddress,
    private val token: String,
    private val apkFile: File,
    private val apkFileName: String,
    pageHtml: String,
    /** Returns false to reject a connection from the given remote address; defaults to allow-all. */
    private val allowRemote: (InetAddress) -> Boolean = { true },
    /** Requested port; 0 ⇒ ephemeral. */
    private val requestedPort: Int = 0,
    private val maxConnections: Int = 4,
    private val readTimeoutMs: Int = 15_000,
    private val onEvent: (String) -> Unit = {},
) : Closeable {

    // Encoded once, so the Content-Length sent for the page always matches the bytes written.
    private val page = pageHtml.toByteArray(Charsets.UTF_8)
    private val closed = AtomicBoolean(false)
    // A permit is taken in the accept loop before a socket is handed off, and each path after that
    // releases it exactly once.
    private val permits = Semaphore(maxConnections)
    // Holds the sockets handed to workers so that close can close them and unblock their reads and
    // writes.
    private val open = Collections.synchronizedSet(HashSet<Socket>())

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var workers: ExecutorService? = null

    /** Actual bound port (valid after [start]). */
    var port: Int = 0
        private set

    /** Number of requests routed to the APK (GET and HEAD). */
    val apkRequests = AtomicInteger(0)
    val pageRequests = AtomicInteger(0)

    init {
        require(token.length >= 16) { "token too short" }
        // The name must be non-empty and contain no characters that would split a path segment,
        // percent-encode one or start a query.
        require(apkFileName.isNotEmpty() && apkFileName.none { it == '/' || it == '\\' || it == '%' || it == '?' })
    }

    @Synchronized
    fun start(): Int {
        // serverSocket stays null if bind fails, so a failed start can be retried.
        check(!closed.get() && serverSocket == null) { "closed or already started" }
        val socket = ServerSocket().apply {
            reuseAddress = true
            try {
                // The backlog is 8. On failure the half-made socket is closed before the exception
                // is rethrown, so it does not leak.
                bind(InetSocketAddress(bindAddress, requestedPort), 8)
            } catch (e: IOException) {
                close()
                throw e
            }
        }
        serverSocket = socket
        // Read back from the socket, so a requestedPort of 0 yields the port the OS actually
        // chose.
        port = socket.localPort
        // The pool has as many threads as there are permits, so every admitted connection gets a
        // thread without waiting in a queue.
        val pool = Executors.newFixedThreadPool(maxConnections) { r ->
            Thread(r, "app-share-http").apply { isDaemon = true }
        }
        workers = pool
        val accept = Thread({ acceptLoop(socket, pool) }, "app-share-accept").apply {
            isDaemon = true
            start()
        }
        acceptThread = accept
        return port
    }

    private fun acceptLoop(socket: ServerSocket, pool: ExecutorService) {
        while (!closed.get()) {
            val client = try {
                socket.accept()
            } catch (e: IOException) {
                // accept throws here once close has closed the listening socket, which ends the
                // loop.
                return // server socket closed
            }
            // Checked before taking a permit, so rejected peers never use up capacity.
            if (!allowRemote(client.inetAddress)) {
                onEvent("rejected_remote")
                runCatching { client.close() }
                continue
            }
            if (!permits.tryAcquire()) {
                // Over capacity: answer 503 directly from the accept thread.
                runCatching {
                    client.soTimeout = 2_000
                    writeHead(client.getOutputStream(), 503, "Service Unavailable",
                        contentType = "text/plain", contentLength = 0, headers = emptyList())
                }
                runCatching { client.close() }
                continue
            }
            // Register under the set's lock so close() either sees this socket
            // in its snapshot or this loop sees `closed` and drops it.
            val registered = synchronized(open) {
                if (closed.get()) false else open.add(client)
            }
            // close won the race, so this socket is dropped and the permit it took is given back.
            if (!registered) {
                runCatching { client.close() }
                permits.release()
                continue
            }
            try {
                // The worker's finally block undoes the registration, closes the socket and
                // releases the permit, whether handle returns or throws.
                pool.execute {
                    try {
                        handle(client)
                    } finally {
                        open.remove(client)
                        runCatching { client.close() }
                        permits.release()
                    }
                }
            } catch (_: RuntimeException) {
                // execute throws once shutdownNow has run. This cleanup matches the worker's
                // finally block, so the permit is not lost.
                open.remove(client)
                runCatching { client.close() }
                permits.release()
            }
        }
    }

    private fun handle(client: Socket) {
        try {
            // Limits how long a slow client can hold a permit while its request is being read.
            client.soTimeout = readTimeoutMs
            val input = client.getInputStream()
            // Headers and body go out through one 64 KiB buffer. The flush at the end is required,
            // or buffered bytes are lost when the socket closes.
            val out = BufferedOutputStream(client.getOutputStream(), 64 * 1024)
            val req = OfflineHttp.readRequest(input)
            // null means the request could not be parsed, so a bodyless 400 is sent.
            if (req == null) {
                writeHead(out, 400, "Bad Request", "text/plain", 0, emptyList())
                out.flush(); return
            }
            // HEAD gets the same status and headers, including Content-Length, but no body.
            val head = req.method == "HEAD"
            when (OfflineHttp.route(req.method, req.target, token, apkFileName)) {
                OfflineHttp.Route.Page -> {
                    pageRequests.incrementAndGet()
                    writeHead(out, 200, "OK", "text/html; charset=utf-8", page.size.toLong(), listOf(
                        "Content-Security-Policy" to "default-src 'none'; style-src 'unsafe-inline'",
                        "Referrer-Policy" to "no-referrer",
                    ))
                    if (!head) out.write(page)
                }
                // Sends a client to the token path with its trailing slash.
                OfflineHttp.Route.PageRedirect -> writeHead(out, 308, "Permanent Redirect", "text/plain", 0,
                    listOf("Location" to "/$token/"))
                OfflineHttp.Route.Apk -> {
                    apkRequests.incrementAndGet()
                    // The header is looked up by its lowercase name.
                    serveApk(out, req.headers["range"], head)
                }
                OfflineHttp.Route.MethodNotAllowed -> writeHead(out, 405, "Method Not Allowed", "text/plain", 0,
                    listOf("Allow" to "GET, HEAD"))
                OfflineHttp.Route.BadRequest -> writeHead(out, 400, "Bad Request", "text/plain", 0, emptyList())
                OfflineHttp.Route.NotFound -> writeHead(out, 404, "Not Found", "text/plain", 0, emptyList())
            }
            out.flush()
        } catch (e: SocketException) {
            // Peer went away — nothing to report.
        } catch (e: IOException) {
            // I/O failure or read timeout — nothing to report.
        }
    }

    private fun serveApk(out: OutputStream, rangeHeader: String?, head: Boolean) {
        // The file is reopened for each request, so the size used is the file's length at that
        // moment.
        RandomAccessFile(apkFile, "r").use { raf ->
            val size = raf.length()
            val common = listOf(
                "Content-Disposition" to "attachment; filename=\"$apkFileName\"",
                "Accept-Ranges" to "bytes",
            )
            // For a Partial result with start 100 and endInclusive 199 in a 1000-byte file,
            // Content-Range reads bytes 100-199/1000 and Content-Length is r.length.
            when (val r = OfflineHttp.parseRange(rangeHeader, size)) {
                is OfflineHttp.RangeResult.Full -> {
                    writeHead(out, 200, "OK", "application/vnd.android.package-archive", size, common)
                    if (!head) copy(raf, 0, size, out)
                }
                is OfflineHttp.RangeResult.Partial -> {
                    writeHead(out, 206, "Partial Content", "application/vnd.android.package-archive", r.length,
                        common + ("Content-Range" to "bytes ${r.start}-${r.endInclusive}/$size"))
                    if (!head) copy(raf, r.start, r.length, out)
                }
                OfflineHttp.RangeResult.Unsatisfiable -> writeHead(out, 416, "Range Not Satisfiable",
                    "text/plain", 0, listOf("Content-Range" to "bytes */$size"))
            }
        }
    }

    private fun copy(raf: RandomAccessFile, start: Long, length: Long, out: OutputStream) {
        raf.seek(start)
        val buf = ByteArray(64 * 1024)
        var remaining = length
        // Stops early on close or at end of file, so fewer bytes than the announced Content-Length
        // may be sent.
        while (remaining > 0 && !closed.get()) {
            // Each read asks for at most 64 KiB. With 100000 bytes remaining, the reads ask for
            // 65536 and then 34464.
            val read = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (read < 0) break
            out.write(buf, 0, read)
            remaining -= read
        }
    }

    private fun writeHead(
        out: OutputStream, code: Int, reason: String, contentType: String,
        contentLength: Long, headers: List<Pair<String, String>>,
    ) {
        val sb = StringBuilder()
        // Built as ASCII with CRLF line endings. Connection: close fits the single request served
        // per connection.
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        sb.append("Content-Length: ").append(contentLength).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\n")
        sb.append("Connection: close\r\n")
        for ((k, v) in headers) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
    }

    /** Idempotent full shutdown: stops accepting, closes in-flight sockets. */
    @Synchronized
    override fun close() {
        // compareAndSet makes every call after the first a no-op.
        if (!closed.compareAndSet(false, true)) return
        runCatching { serverSocket?.close() }
        // The set is copied under its lock and the sockets are closed outside it. Blocked worker
        // I/O then throws an IOException, which handle catches.
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
        // Interrupts the workers, and makes any later execute call in the accept loop throw.
        workers?.shutdownNow()
        acceptThread?.interrupt()
    }
}
