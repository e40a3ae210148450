/*
 * Wraps an HTTPS JSON service for email-code sign-in, profile, presence, contacts and conversation
 * messages. Every public call goes through request, which checks the wipe guard and the token,
 * checks that the base is a bare https origin, sends an optional JSON body, caps and parses the
 * reply, and turns non-2xx statuses into OnlineFailure codes. The connection in flight is kept in
 * a volatile field so cancelActiveRequest can disconnect it from another thread. Replies are
 * turned into OnlineAccount, OnlineContact and OnlineMessage by small private readers.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnlineApi(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')
    @Volatile private var activeConnection: HttpsURLConnection? = null

    /**
     * Does nothing when no request is in flight.
     */
    fun cancelActiveRequest() { activeConnection?.disconnect() }

    fun requestCode(email: String) {
        request("POST", "/auth/request", null, JSONObject().put("email", email))
    }

    fun verifyCode(email: String, code: String): OnlineLogin {
        val json = request("POST", "/auth/verify", null, JSONObject().put("email", email).put("code", code))
        // A missing account or token key throws JSONException rather than OnlineFailure.
        return OnlineLogin(account(json.getJSONObject("account")), json.getString("token"))
    }

    fun account(token: String): OnlineAccount =
        account(request("GET", "/me", token, null).getJSONObject("account"))

    fun completeProfile(token: String, handle: String, displayName: String): OnlineAccount {
        val json = JSONObject().put("handle", handle)
        // A blank display name is left out of the body instead of being sent as an empty string.
        if (displayName.isNotBlank()) json.put("display_name", displayName)
        return account(request("PATCH", "/me", token, json).getJSONObject("account"))
    }

    fun logout(token: String) {
        // An empty object still counts as a body, so two bytes, "{}", are sent with a JSON content
        // type.
        request("POST", "/auth/logout", token, JSONObject())
    }

    fun presence(token: String) {
        request("POST", "/presence", token, JSONObject())
    }

    fun contacts(token: String): List<OnlineContact> =
        request("GET", "/contacts", token, null).getJSONArray("contacts").objects(::contact)

    fun invite(token: String, handle: String) {
        request("POST", "/contacts/request", token, JSONObject().put("handle", handle))
    }

    fun accept(token: String, contactId: String) {
        request("POST", "/contacts/${pathId(contactId)}/accept", token, JSONObject())
    }

    fun messages(token: String, contactId: String, after: Long? = null, before: Long? = null): OnlineMessagePage {
        // When both bounds are given, after wins: after=5 and before=9 give "?after=5".
        val query = when { after != null -> "?after=$after"; before != null -> "?before=$before"; else -> "" }
        val json = request("GET", "/conversations/${pathId(contactId)}/messages$query", token, null)
        return OnlineMessagePage(
            messages = json.getJSONArray("messages").objects(::message),
            hasMore = json.getBoolean("has_more"),
        )
    }

    fun send(token: String, contactId: String, clientId: UUID, text: String) =
        message(request(
            "POST", "/conversations/${pathId(contactId)}/messages", token,
            JSONObject().put("client_id", clientId.toString()).put("text", text))
            .getJSONObject("message"))

    /**
     * Ids reach the URL path only if they match ID; "a/b" or "" throws "unavailable" before any
     * network traffic.
     */
    private fun pathId(value: String) = value.takeIf { ID.matches(it) } ?: throw OnlineFailure("unavailable")

    private fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        WipeGuard.check("online request")
        // The token is checked locally, so a rejected token fails as "unauthorized" without
        // contacting the server.
        if (token != null && !OnlineSessionStore.validToken(token)) throw OnlineFailure("unauthorized")
        // Only a bare https origin (no credentials, path, query or fragment) is accepted as the base.
        val origin = URI(base)
        if (origin.scheme != "https" || origin.host == null || origin.userInfo != null
            || origin.query != null || origin.fragment != null
            || !origin.path.isNullOrEmpty()) {
            throw OnlineFailure("unavailable")
        }
        // The path comes from fixed strings plus ids already passed through pathId.
        val connection = URI("$base/api/online/v1$path").toURL().openConnection() as HttpsURLConnection
        // The connection is published before it is configured, so a cancel can reach it during the
        // connect, write or read.
        synchronized(this) { activeConnection = connection }
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status ends up as "unavailable".
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-SalveChat-Client", "android")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                // The length is the UTF-8 byte count, not the character count, so non-ASCII text
                // is sized correctly.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // errorStream can be null, and stream?.use then leaves response empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = ByteArrayOutputStream()
            stream?.use {
                val buffer = ByteArray(4096)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Refuse oversized responses instead of buffering them.
                    if (response.size() + read > MAX_RESPONSE) throw OnlineFailure("unavailable")
                    response.write(buffer, 0, read)
                }
            }
            // On success an empty or non-JSON body is an error, but on failure it becomes an empty
            // object so the status mapping below still runs.
            val json = try { JSONObject(response.toString(Charsets.UTF_8.name())) }
                catch (_: JSONException) { if (status in 200..299) throw OnlineFailure("unavailable") else JSONObject() }
            if (status !in 200..299) {
                // A 401 defaults to "unauthorized", a 429 ignores the server's text, other 4xx use
                // the server's "error" string, and 3xx or 5xx become "unavailable".
                throw OnlineFailure(when (status) {
                    401 -> json.optString("error", "unauthorized")
                    429 -> "rate_limited"
                    in 400..499 -> json.optString("error", "unavailable")
                    else -> "unavailable"
                })
            }
            return json
        } finally {
            // The field is cleared only if it still holds this connection, so a newer request's
            // registration is not wiped.
            synchronized(this) { if (activeConnection === connection) activeConnection = null }
            connection.disconnect()
        }
    }

    private fun account(json: JSONObject) = OnlineAccount(
        id = json.getString("id"), handle = json.optional("handle"),
        displayName = json.optional("display_name"))

    /**
     * An unknown relationship string throws, which fails the whole contacts list.
     */
    private fun contact(json: JSONObject) = OnlineContact(
        id = json.getString("id"), handle = json.getString("handle"),
        displayName = json.optional("display_name"), online = json.getBoolean("online"),
        relationship = when (json.getString("relationship")) {
            "accepted" -> OnlineRelationship.ACCEPTED
            "outgoing" -> OnlineRelationship.OUTGOING
            "incoming" -> OnlineRelationship.INCOMING
            else -> throw OnlineFailure("unavailable")
        })

    private fun message(json: JSONObject) = OnlineMessage(
        id = json.getLong("id"), senderId = json.getString("sender_id"), text = json.getString("text"))

    /**
     * Both a missing key and a JSON null map to null.
     */
    private fun JSONObject.optional(name: String) = if (isNull(name)) null else getString(name)

    /**
     * Keeps array order; an element that is not an object throws JSONException.
     */
    private fun <T> JSONArray.objects(read: (JSONObject) -> T): List<T> =
        List(length()) { index -> read(getJSONObject(index)) }

    companion object {
        private const val MAX_RESPONSE = 2 * 1024 * 1024
        /**
         * Allows 1 to 128 letters, digits, underscores or hyphens.
         */
        private val ID = Regex("[a-zA-Z0-9_-]{1,128}")
    }
}
