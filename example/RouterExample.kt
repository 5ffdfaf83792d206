// Calls RouterApi's router jobs against a router (the stand-in in stubs/ will do) and prints each answer.
// Run: example.RouterExampleKt <router url> <user> <password>
package example

import kotlinx.coroutines.runBlocking
import unnamed.RouterApi

fun main(args: Array<String>) = runBlocking {
    if (args.size != 3) {
        println("usage: RouterExampleKt <router url> <user> <password>")
        return@runBlocking
    }
    val api = RouterApi(0)
    // testConnection answers an empty string once login works and an error text otherwise, so
    // connected prints only on success.
    val connection = api.testConnection(args[0], args[1], args[2])
    println("testConnection: " + connection.ifEmpty { "connected" })
    // Ends here after a failure instead of running the jobs against a router that refused the
    // connection.
    if (connection.isNotEmpty()) {
        return@runBlocking
    }
    println("version: " + RouterApi.parseVersion(api.fetchData()))
    val overview = api.getDeviceOverview()
    println("devices: " + overview.devices)
    println("connected MACs: " + overview.connectedMacs)
    // Falls back to a fixed address when no device is listed, so the block and unblock calls
    // always get one.
    val mac = overview.devices.firstOrNull()?.mac ?: "02:11:22:33:44:01"
    println("blockDevice($mac): " + api.blockDevice(mac, "example"))
    // The blocked set is printed after blocking and again after unblocking, so the change shows.
    println("getBlockedMacs: " + api.getBlockedMacs())
    println("unblockDevice($mac): " + api.unblockDevice(mac))
    println("getBlockedMacs: " + api.getBlockedMacs())
    println("setQosEnabled(true): " + api.setQosEnabled(true))
    println("getQosSettings: " + api.getQosSettings())
    println("setRestartSchedule(true, 4, 30): " + api.setRestartSchedule(true, 4, 30))
    println("getRestartSchedule: " + api.getRestartSchedule())
    println("getBandSupport: " + api.getBandSupport())
    println("reboot: " + api.reboot())
}
