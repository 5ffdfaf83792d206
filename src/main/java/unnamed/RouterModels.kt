/*
 * Holds the plain values that RouterApi's router jobs read from and write to the router: connected
 * stations, MAC filter and QoS rules with their settings, address reservations, the restart
 * schedule and Wi-Fi settings. All are data classes, so equality compares every field, which the
 * tests rely on when they assert whole objects.
 */
package unnamed

/**
 * rssi, band and the packet counts have defaults, so a station can be built from name, IP and MAC
 * alone.
 */
data class ConnectedDevice(
    val name: String,
    val ip: String,
    val mac: String,
    val rssi: Int = 0,
    val band: String = "",
    val txPackets: Long = 0L,
    val rxPackets: Long = 0L
)

data class MacFilterRule(
    val id: Int,
    val rule: String,
    val macAddr: String,
    val comment: String,
    val day: String,
    val time: String
) {
    /** Rule "0" denies the address; it is what blockDevice posts. */
    fun isBlockRule(): Boolean = rule == "0"
}

data class MacFilterConfig(val enabled: Boolean, val mode: Int, val rules: List<MacFilterRule>)

data class QosRule(
    val id: Int,
    val host: String,
    val ip: String,
    val comment: String,
    val ceilUp: Int,
    val ceilDown: Int,
    val rateUp: Int,
    val rateDown: Int
)

data class QosSettings(val enabled: Boolean, val speedUp: Int, val speedDown: Int, val rules: List<QosRule>)

data class DeviceOverview(
    val devices: List<ConnectedDevice>,
    val macFilterRules: List<MacFilterRule>,
    val qosRules: List<QosRule>,
    val macFilterEnabled: Boolean,
    val macFilterMode: Int,
    val connectedMacs: Int
)

data class AddressReservation(val id: Int, val ip: String, val mac: String, val comment: String)

data class RestartSchedule(val hour: Int, val minute: Int, val enabled: Boolean)

data class WlanConfig(
    val enabled: Boolean,
    val ssid: String,
    val mac: String,
    val band: String,
    val channel: String,
    val width: Int,
    val regDomain: Int,
    val encryption: String,
    val cipher: String,
    val password: String,
    val hidden: Boolean,
    val wpsEnabled: Boolean,
    val is5g: Boolean
)

data class BandSupport(val dualBand: Boolean)
