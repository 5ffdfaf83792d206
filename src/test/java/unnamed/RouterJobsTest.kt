/*
 * Runs RouterApi's router jobs against a StubRouter that loads the JSON state file and listens on
 * a port the system picks, then checks both the answers and the router's own state. JUnit makes a
 * new instance per test, so every test gets a fresh router; @Before logs in first, and @After
 * stops the router and restores RouterSession.model, a global object that the Wi-Fi test changes.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RouterApi's router calls against the stand-in router on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class RouterJobsTest {
    private val router = StubRouter(File("stubs/router-state.json").readText(), "admin", "secret").start(0)
    private val api = RouterApi(0)

    @Before
    fun login() = runBlocking {
        // testConnection answers an empty string when the login works.
        assertEquals("", api.testConnection(router.url, "admin", "secret"))
    }

    @After
    fun stop() {
        router.stop()
        RouterSession.model = RouterModel(false, "0", "1")
    }

    @Test
    fun connectChecksLoginAndReach() = runBlocking {
        assertEquals("1.4.2", RouterApi.parseVersion(api.fetchData()))
        // A wrong password gives the HTTP status text, and a stopped router gives a network error
        // that names the URL.
        assertEquals("HTTP 401: Unauthorized", api.testConnection(router.url, "admin", "wrong"))
        router.stop()
        assertEquals("cannot reach ${router.url} (network error)", api.testConnection(router.url, "admin", "secret"))
    }

    @Test
    fun overviewListsStations() = runBlocking {
        val overview = api.getDeviceOverview()
        assertEquals(listOf("laptop", "phone", "tv"), overview.devices.map { it.name })
        assertEquals(ConnectedDevice("tv", "", "02:11:22:33:44:03", -55, "", 99120L, 310442L), overview.devices[2])
        assertEquals(3, overview.connectedMacs)
        assertFalse(overview.macFilterEnabled)
    }

    @Test
    fun blockAndUnblockTwoStations() = runBlocking {
        // A MAC with only five octets is refused, while dashes or no separators at all are
        // accepted and stored in colon form.
        assertFalse(api.blockDevice("02:11:22:33:44", ""))
        assertTrue(api.blockDevice("02-11-22-33-44-01", ""))
        assertTrue(api.blockDevice("021122334402", "phone"))
        assertEquals(setOf("02:11:22:33:44:01", "02:11:22:33:44:02"), api.getBlockedMacs())
        val config = api.getMacFilterConfig()
        // An empty comment is stored as Blocked, and blocking also turns the filter on with mode
        // 1.
        assertEquals(listOf("Blocked", "phone"), config.rules.map { it.comment })
        assertTrue(config.enabled && config.mode == 1)
        // A mode set to 0 by hand is undone by normalizeMacFilter, which reports a change and puts
        // mode 1 back.
        assertTrue(api.setMacFilterEnabled(true, 0))
        assertTrue(api.normalizeMacFilter())
        assertEquals("1", router.state.getString("macFilterMode"))
        assertTrue(api.unblockDevice("02:11:22:33:44:01"))
        assertTrue(api.getMacFilterConfig().enabled)
        assertTrue(api.unblockDevice("02:11:22:33:44:02"))
        // Removing the last rule switches the filter off, so normalizeMacFilter then finds nothing
        // to change.
        assertEquals(MacFilterConfig(false, 1, emptyList()), api.getMacFilterConfig())
        assertFalse(api.normalizeMacFilter())
    }

    @Test
    fun qosSwitchesOnAndOff() = runBlocking {
        assertTrue(api.setQosEnabled(true))
        assertEquals(QosSettings(true, 20000, 100000, emptyList()), api.getQosSettings())
        // Adding a rule fails, yet removing a limit for the same address succeeds and leaves QoS
        // switched off in the router's state.
        assertFalse(api.addQosRule("10.0.0.20", 100, 200, ""))
        assertTrue(api.removeQosLimit("10.0.0.20"))
        assertEquals("0", router.state.getString("qosEnabled"))
    }

    @Test
    fun reservationIsSaved() = runBlocking {
        assertFalse(api.addAddressReservation("02:11:22:33:44:01", "10.0.0.5", ""))
        assertTrue(api.updateAddressReservation(AddressReservation(1, "10.0.0.5", "02:11:22:33:44:01", "laptop")))
        val saved = router.reservations.getJSONObject(0)
        assertEquals("10.0.0.5", saved.getString("ipAddr"))
        // The router keeps the comment Base64-encoded.
        assertEquals("laptop", RouterApi.decodeBase64(saved.getString("comment")))
        assertEquals(emptyList<AddressReservation>(), api.getAddressReservations())
    }

    @Test
    fun restartScheduleEnabledThenDisabled() = runBlocking {
        // An hour of 27 is saved as 23.
        assertTrue(api.setRestartSchedule(true, 27, 30))
        val schedule = router.state.getJSONArray("scheduleList").getJSONObject(0)
        assertEquals("23:30-23:30", schedule.getString("time"))
        assertEquals(RestartSchedule(0, 0, true), api.getRestartSchedule())
        // Disabling removes the entry from scheduleList altogether.
        assertTrue(api.setRestartSchedule(false, 0, 0))
        assertEquals(0, router.state.getJSONArray("scheduleList").length())
        assertEquals(RestartSchedule(0, 0, false), api.getRestartSchedule())
    }

    @Test
    fun rebootReachesRouterOnly() = runBlocking {
        assertTrue(api.reboot())
        assertEquals(1, router.reboots)
        // Once the router is stopped, reboot answers false instead of throwing.
        router.stop()
        assertFalse(api.reboot())
    }

    @Test
    fun wifiBandsAndSettings() = runBlocking {
        // Band support follows RouterSession.model, so switching to a single-band model turns
        // dualBand false.
        assertEquals(BandSupport(true), api.getBandSupport())
        assertNull(api.getWlanConfig(true))
        assertFalse(api.saveWlanSettings(false, "Home", "password", "None", "Auto", 20, true, false))
        RouterSession.model = RouterModel(true, "0", "1")
        assertEquals(BandSupport(false), api.getBandSupport())
    }

    @Test
    fun helpersFormatAndDecode() {
        // Leading space is trimmed, dots count as separators and hex digits are upper-cased.
        assertEquals("AA:BB:CC:DD:EE:0F", RouterApi.formatMacAddress(" aa.bb.cc.dd.ee.0f"))
        assertNull(RouterApi.formatMacAddress("AA:BB:CC:DD:EE:GG"))
        assertEquals(listOf("12.3%", "50%", "7%", "0%"), listOf("123", "50.0", "7%", null).map { RouterApi.formatPercent(it) })
        assertEquals("Wohnzimmer ü", RouterApi.decodeBase64(RouterApi.encodeBase64("Wohnzimmer ü")))
        // Text that is not Base64 comes back unchanged instead of failing.
        assertEquals("not base64!", RouterApi.decodeBase64("not base64!"))
        assertNull(RouterApi.parseVersion(mapOf("version" to "V1 ()")))
    }
}
