/*
 * Sends authenticated GET and form POST requests to the router at baseUrl, building the Basic
 * login from RouterSession's user and password afresh on each request. request and fetchStatus
 * absorb an unreachable router as null or an empty map, whereas post lets IOException reach its
 * caller. fetchStatus GETs baseUrl itself and passes only a 200 body on to
 * CommonUtils.parseStatus, which also yields an empty map for bad JSON.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** HTTP access to the router's web API, logged in with [RouterSession]'s user and password. */
class RouterClient {
    /**
     * Set from RouterSession.host once, when the client is built; a later change of host reaches
     * only new clients or a direct assignment here.
     */
    var baseUrl: String = RouterSession.host

    class Response(val code: Int, val body: String)

    /** GETs [path] with [query]; null when the router cannot be reached. */
    fun request(path: String, query: String): Response? {
        return try {
            // An empty query adds no question mark; a non-empty one is appended after it.
            val connection = open(path + (if (query.isEmpty()) "" else "?$query"))
            try {
                Response(connection.responseCode, readBody(connection))
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }

    /** POSTs a form [body] to [path] and returns the answer, or "" when the router refuses it. */
    @Throws(IOException::class)
    fun post(path: String, body: String): String {
        val connection = open(path)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != 200) {
                return ""
            }
            return readBody(connection)
        } finally {
            connection.disconnect()
        }
    }

    /** The router's parsed status, or an empty map when it cannot be had. */
    fun fetchStatus(): Map<*, *> {
        val response = request("", "") ?: return emptyMap<String, Any?>()
        if (response.code != 200) {
            return emptyMap<String, Any?>()
        }
        return CommonUtils.parseStatus(response.body)
    }

    private fun open(path: String): HttpURLConnection {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val login = RouterApi.encodeBase64(RouterSession.username + ":" + RouterSession.password)
        connection.setRequestProperty("Authorization", "Basic $login")
        return connection
    }

    private fun readBody(connection: HttpURLConnection): String {
        // Answers of 400 and up are read from the error stream, which can be null, and that gives
        // an empty body.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
    }

    companion object {
        const val TIMEOUT_MS = 5000
    }
}
