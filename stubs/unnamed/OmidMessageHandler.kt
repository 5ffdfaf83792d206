// Stand-in for the ads SDK's Open Measurement message handler; ad services are not rebuilt.
package unnamed

import org.json.JSONObject

fun interface OmidMessageHandler {
    fun handle(method: String, data: JSONObject)
}
