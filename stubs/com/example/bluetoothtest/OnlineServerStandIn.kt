// Stand-in for the online mode's server, which can't be had here: a small working in-memory
// server on this machine's loopback that serves the endpoints OnlineApi calls (/api/online/v1).
// It speaks HTTPS with a self-signed certificate made at start by the JDK's keytool; the sign-in
// code it would mail is kept for the caller to read ([codeFor]). Runs point OnlineActivity at it
// through OnlineActivity.BASE_URL_PROPERTY and trust it through [clientSocketFactory].
package com.example.bluetoothtest

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnlineServerStandIn private constructor(private val server: HttpsServer, trust: SSLContext) : Closeable {

    private class Account(val id: String, val email: String, var handle: String?, var displayName: String?) {
        var seenAtMs = 0L
    }

    private class Message(val id: Long, val from: String, val to: String, val clientId: String, val text: String)

    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Account>()
    // Invitations as (from, to) account ids; both directions present means accepted.
    private val invites = mutableSetOf<Pair<String, String>>()
    private val messages = mutableListOf<Message>()

    /** The origin to hand OnlineApi, e.g. https://localhost:40123. */
    val baseUrl = "https://${server.address.hostName}:${server.address.port}"

    /** A socket factory that trusts this server's certificate and nothing else. */
    val clientSocketFactory: SSLSocketFactory = trust.socketFactory

    /** The last sign-in code issued for [email], as the mail would carry it. */
    @Synchronized fun codeFor(email: String): String? = codes[email.lowercase()]

    /** Makes an account for [email] with [handle] already chosen, as an earlier sign-in would. */
    @Synchronized fun addAccount(email: String, handle: String?) {
        account(email).handle = handle
    }

    override fun close() = server.stop(0)

    private fun account(email: String) = accounts.firstOrNull { it.email == email.lowercase() }
        ?: Account("u${accounts.size + 1}", email.lowercase(), null, null).also { accounts += it }

    private fun json(account: Account) = JSONObject().put("id", account.id)
        .put("handle", account.handle ?: JSONObject.NULL)
        .put("display_name", account.displayName ?: JSONObject.NULL)

    private fun json(message: Message) =
        JSONObject().put("id", message.id).put("sender_id", message.from).put("text", message.text)

    private fun accepted(a: String, b: String) = (a to b) in invites && (b to a) in invites

    private class Refusal(val status: Int, val code: String) : Exception()

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code)
        } catch (_: JSONException) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix(PREFIX)
        val query = exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when {
            method == "POST" && path == "/auth/request" -> {
                val email = body.getString("email").lowercase()
                if (!EMAIL.matches(email)) throw Refusal(400, "invalid_email")
                codes[email] = "%06d".format(random.nextInt(1_000_000))
                return JSONObject()
            }
            method == "POST" && path == "/auth/verify" -> {
                val email = body.getString("email").lowercase()
                if (codes[email] == null || codes[email] != body.getString("code")) {
                    throw Refusal(400, "invalid_code")
                }
                codes -= email
                val token = ByteArray(32).also(random::nextBytes)
                    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
                val account = account(email)
                tokens[token] = account
                return JSONObject().put("token", token).put("account", json(account))
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = tokens[token] ?: throw Refusal(401, "unauthorized")
        val segments = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/me" -> JSONObject().put("account", json(me))
            method == "PATCH" && path == "/me" -> {
                val handle = body.getString("handle")
                if (!HANDLE.matches(handle)) throw Refusal(400, "invalid_handle")
                if (me.handle != null && me.handle != handle) throw Refusal(409, "handle_immutable")
                if (accounts.any { it !== me && it.handle == handle }) throw Refusal(409, "handle_taken")
                me.handle = handle
                me.displayName = if (body.isNull("display_name")) null else body.getString("display_name")
                JSONObject().put("account", json(me))
            }
            method == "POST" && path == "/auth/logout" -> JSONObject().also { tokens.remove(token) }
            method == "POST" && path == "/presence" -> JSONObject().also { me.seenAtMs = System.currentTimeMillis() }
            method == "GET" && path == "/contacts" -> {
                val list = JSONArray()
                accounts.filter { it.handle != null && ((me.id to it.id) in invites || (it.id to me.id) in invites) }
                    .forEach { other ->
                        val relationship = when {
                            accepted(me.id, other.id) -> "accepted"
                            (me.id to other.id) in invites -> "outgoing"
                            else -> "incoming"
                        }
                        list.put(json(other).put("relationship", relationship)
                            .put("online", System.currentTimeMillis() - other.seenAtMs < ONLINE_MS))
                    }
                JSONObject().put("contacts", list)
            }
            method == "POST" && path == "/contacts/request" -> {
                val other = accounts.firstOrNull { it.handle == body.getString("handle") && it !== me }
                    ?: throw Refusal(404, "not_found")
                invites += me.id to other.id
                JSONObject()
            }
            method == "POST" && segments.size == 3 && segments[0] == "contacts" && segments[2] == "accept" -> {
                if ((segments[1] to me.id) !in invites) throw Refusal(404, "not_found")
                invites += me.id to segments[1]
                JSONObject()
            }
            segments.size == 3 && segments[0] == "conversations" && segments[2] == "messages" -> {
                val other = segments[1]
                if (!accepted(me.id, other)) throw Refusal(403, "not_contact")
                val thread = messages.filter { (it.from == me.id && it.to == other) || (it.from == other && it.to == me.id) }
                if (method == "POST") {
                    val clientId = body.getString("client_id")
                    val words = body.getString("text")
                    if (words.isBlank() || words.codePointCount(0, words.length) > 2000) {
                        throw Refusal(400, "invalid_message")
                    }
                    // A repeated client id is the same send retried: the first message answers.
                    val message = thread.firstOrNull { it.from == me.id && it.clientId == clientId }
                        ?: Message(messages.size + 1L, me.id, other, clientId, words).also { messages += it }
                    JSONObject().put("message", json(message))
                } else {
                    val after = query["after"]?.toLong()
                    val before = query["before"]?.toLong()
                    val (page, more) = when {
                        after != null -> thread.filter { it.id > after }.let { it.take(PAGE) to (it.size > PAGE) }
                        before != null -> thread.filter { it.id < before }.let { it.takeLast(PAGE) to (it.size > PAGE) }
                        else -> thread.takeLast(PAGE) to (thread.size > PAGE)
                    }
                    JSONObject().put("messages", JSONArray(page.map(::json))).put("has_more", more)
                }
            }
            else -> throw Refusal(404, "not_found")
        }
    }

    companion object {
        private const val PREFIX = "/api/online/v1"
        private const val PAGE = 50
        private const val ONLINE_MS = 60_000L
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val HANDLE = Regex("[a-z0-9_.]{3,32}")

        /** Starts a server on a free loopback port. */
        fun start(): OnlineServerStandIn {
            val context = selfSignedContext()
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            val standIn = OnlineServerStandIn(server, context)
            server.createContext(PREFIX, standIn::handle)
            server.start()
            return standIn
        }

        // One key pair for localhost, made by the JDK's keytool, serves as key and sole trust.
        private fun selfSignedContext(): SSLContext {
            val file = File.createTempFile("online-stand-in", ".p12").apply { delete() }
            val password = "stand-in"
            try {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password,
                ).redirectErrorStream(true).start()
                process.inputStream.readBytes()
                check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed" }
                val store = KeyStore.getInstance("PKCS12")
                file.inputStream().use { store.load(it, password.toCharArray()) }
                val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                keys.init(store, password.toCharArray())
                val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trust.init(store)
                return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
            } finally {
                file.delete()
            }
        }
    }
}
