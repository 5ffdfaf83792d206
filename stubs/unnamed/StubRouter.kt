// Stand-in for the home router's web API, for the example and the tests: an HTTP server on 127.0.0.1
// that checks the login (Basic), keeps its state in memory and applies the form bodies that RouterApi
// posts. Every accepted request is answered with the status JSON built from that state; the lists
// that RouterApi reads under hidden keys (QoS rules, reservations) are kept but not answered.
// Run: unnamed.StubRouterKt <port> <state.json> <user> <password>
package unnamed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StubRouter(stateJson: String, user: String, password: String) {
    @JvmField
    val state = JSONObject(stateJson)

    @JvmField
    val qosRules = JSONArray()

    @JvmField
    val reservations = JSONArray()

    @JvmField
    var reboots = 0

    private val login = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    private var server: HttpServer? = null

    val url: String
        get() = "http://127.0.0.1:" + server!!.address.port

    init {
        for (key in listOf("macFilterList", "scheduleList", "wlan", "wlanInfo")) {
            if (!state.has(key)) state.put(key, JSONArray())
        }
    }

    /** Listens on 127.0.0.1:[port]; 0 takes a free port. */
    fun start(port: Int): StubRouter {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { handle(it) }
        httpServer.start()
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val body = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
        var code = 401
        var answer = "Unauthorized"
        if (exchange.requestHeaders.getFirst("Authorization") == login) {
            synchronized(state) {
                val accepted = apply(parseForm(body))
                code = if (accepted) 200 else 400
                answer = if (accepted) state.toString() else "Bad request"
            }
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Applies one form; false when it names something that is not there. */
    private fun apply(form: Map<String, String>): Boolean {
        val macFilters = state.getJSONArray("macFilterList")
        val schedules = state.getJSONArray("scheduleList")
        when {
            form["macFilterList"] == "add" -> macFilters.put(pick(form, "rule", "macAddr", "comment", "day", "time"))
            form["macFilterList"] == "del" -> return removeFirst(macFilters) {
                it.optString("macAddr").equals(form["macAddr"], ignoreCase = true) && it.optString("rule") == form["rule"]
            }
            form["mac_filter_arg_set"] == "save" -> {
                state.put("macFilterEnabled", form["macFilterEnabled"]).put("macFilterMode", form["macFilterMode"])
            }
            form["qosList"] == "add" -> qosRules.put(pick(form, "host", "host_ip", "comment", "ceil_up", "ceil_down", "rate_up", "rate_down"))
            form["qosList"] == "del" -> return removeFirst(qosRules) { it.optString("host_ip") == form["host_ip"] }
            form["qos_arg_set"] == "save" -> state.put("qosEnabled", form["qosEnabled"])
            form["scheduleList"] == "add" -> schedules.put(pick(form, "type", "day", "time", "comment"))
            form["schedule_set"] == "del" -> return removeFirst(schedules) { schedule ->
                listOf("type", "day", "time", "comment").all { schedule.optString(it) == form[it] }
            }
            form["reboot_set"] == "1" -> reboots++
            form["wl_base_set"] == "save" -> {
                val wlan = state.getJSONArray("wlan").optJSONObject(form["wl_idx"]?.toIntOrNull() ?: -1) ?: return false
                for (key in listOf("wlanEnabled", "ssid", "broadSSID", "channel", "channelWidth")) {
                    wlan.put(key, form[key])
                }
            }
            form.containsKey("macAddr") && form.containsKey("ipAddr") -> {
                removeFirst(reservations) { it.optString("macAddr").equals(form["macAddr"], ignoreCase = true) }
                reservations.put(pick(form, "macAddr", "ipAddr", "comment"))
            }
        }
        return true
    }

    private fun pick(form: Map<String, String>, vararg keys: String): JSONObject {
        val entry = JSONObject()
        for (key in keys) {
            entry.put(key, form[key] ?: "")
        }
        return entry
    }

    private fun removeFirst(list: JSONArray, match: (JSONObject) -> Boolean): Boolean {
        for (i in 0 until list.length()) {
            if (match(list.getJSONObject(i))) {
                list.remove(i)
                return true
            }
        }
        return false
    }

    companion object {
        /** Splits a form body on '&' and the first '='; values stay as sent (RouterApi sends Base64 unescaped). */
        @JvmStatic
        fun parseForm(body: String): Map<String, String> =
            body.split('&').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    }
}

fun main(args: Array<String>) {
    if (args.size != 4) {
        System.err.println("usage: StubRouterKt <port> <state.json> <user> <password>")
        return
    }
    val router = StubRouter(File(args[1]).readText(), args[2], args[3]).start(args[0].toInt())
    println("Stand-in router listening on " + router.url)
}
