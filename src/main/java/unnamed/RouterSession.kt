/*
 * Holds the router host, login and model as process-wide mutable state; RouterClient reads host
 * when it is built and the login on every request.
 */
package unnamed

/** The router that the app talks to and the login it uses. */
object RouterSession {
    @JvmField
    var host: String = ""

    @JvmField
    var username: String = ""

    @JvmField
    var password: String = ""

    @JvmField
    var model: RouterModel = RouterModel(false, "0", "1")
}

/** What the router model offers: one radio or two, and the ids its radios carry. */
data class RouterModel(val singleBand: Boolean, val band24Id: String, val band5Id: String)
