/*
 * Turns the router's status JSON into plain Kotlin maps and lists, recording any parse error in
 * ParseDiagnostics, and builds tasks that have already failed.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CommonUtils {
    /** Parses the router's status JSON into maps and lists; an empty map when it is not a JSON object. */
    @JvmStatic
    fun parseStatus(body: String): Map<*, *> {
        // Cleared first so an error from an earlier call never outlives a successful parse.
        ParseDiagnostics.lastError = null
        return try {
            toPlain(JSONObject(body)) as Map<*, *>
        } catch (e: JSONException) {
            ParseDiagnostics.lastError = e.message
            emptyMap<String, Any?>()
        }
    }

    /**
     * Recurses through nested objects and arrays; JSONObject.NULL becomes null, so callers never
     * see org.json types.
     */
    private fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** A task that has failed with [e]. */
    @JvmStatic
    fun forException(e: Exception): PendingTask {
        val source = TaskSource()
        source.setException(e)
        return source.task
    }
}

/** Why the last status parse came back empty, or null when it succeeded. */
object ParseDiagnostics {
    @JvmField
    var lastError: String? = null
}
