/*
 * Wraps one `delegate` object and reads or drives it through many unrelated interfaces, picking
 * the branch either from the `type` byte or simply from which method is called. The largest part
 * manages a home router: every read calls `fetchData`, which runs the blocking
 * `RouterClient.fetchStatus` on the IO dispatcher, and then parses the returned map into device,
 * Wi-Fi, MAC-filter, QoS, reservation and schedule models. Writes send form-encoded bodies through
 * `RouterClient.post` and count a non-empty reply as success. Several writes first read the
 * current state so they can echo stored fields or chain other writes. Connection settings and the
 * router model are kept in the shared `RouterSession`. The other methods cover RecyclerView
 * position bookkeeping, measurement sessions, crash-settings parsing, WebView message routing,
 * binder calls and protobuf field writing.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import ads_mobile_sdk.OmidBridge
import ads_mobile_sdk.OmidWebMessageListener
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Each method casts `delegate` to the single type it needs, so an instance only serves the methods
 * that match the object it was built with; any other call fails at that cast with a
 * ClassCastException.
 */
class RouterApi : EventSink, InstanceProvider, SplitStrategy, MenuCallback, ChannelSource,
    WebMessageListenerBoundaryInterface, ConnectionFailedCallback, BoundsCallback, ValueSupplier,
    CompletionListener, LazyProvider, TaskContinuation, BiCallback, ProtoInfoFactory {

    /**
     * Set once by a constructor and read by `accept`, `get` and `provide` to pick a branch; the
     * other methods ignore it.
     */
    @JvmField
    val type: Byte

    /**
     * Holds the object every method casts and drives; it stays mutable, and the `type`-only
     * constructor may leave it null.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Builds a cached thread pool with no core threads and no thread cap; the SynchronousQueue
     * hands each task straight to a thread, creating one when none is idle, and idle threads end
     * after 60 seconds.
     */
    constructor(threadFactory: NamedThreadFactory) {
        type = 8
        delegate = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    }

    /**
     * Keeps the service's host rather than the service itself, so this instance fits methods that
     * cast `delegate` to the host type, such as `isPlayStoreUpToDate`.
     */
    constructor(service: MeasurementService) {
        type = 21
        delegate = service.host
    }

    constructor(output: ProtoOutput) {
        type = 17
        delegate = output
        // The back-reference lets the output reach this wrapper, and `writeMessageField` relies on
        // it by passing `this` to the schema while writing into the same output.
        output.wrapper = this
    }

    constructor(type: Byte) {
        this.type = type
        // Type 29 leaves `delegate` null, and every other type gets a fresh RouterClient, which is
        // what the router methods cast to.
        when (type.toInt()) {
            29 -> {}
            else -> delegate = RouterClient()
        }
    }

    constructor(delegate: Any?, type: Byte) {
        this.type = type
        this.delegate = delegate
    }

    /**
     * Reads the router once and builds the device list from that single snapshot, so devices,
     * filter rules, QoS rules and counts all agree; an empty response gives empty lists, filtering
     * off and zero counts.
     */
    suspend fun getDeviceOverview(): DeviceOverview {
        val map = fetchData()
        if (map.isEmpty()) {
            return DeviceOverview(emptyList(), emptyList(), emptyList(), false, 0, 0)
        }
        val hosts = map[""] as? List<Map<*, *>> ?: emptyList()
        val devices: List<ConnectedDevice>
        // Two strategies are used. When the host list has entries, devices come from it and get
        // Wi-Fi station statistics attached; otherwise devices come from the other list and Wi-Fi
        // stations are merged into it by MAC.
        if (hosts.isNotEmpty()) {
            // Builds a lookup of host names that is consulted by IP address when a display name is
            // chosen below.
            val names = (map[""] as? List<Map<*, *>> ?: emptyList()).associate {
                (it[""]?.toString() ?: "") to (it["host"]?.toString() ?: "")
            }
            // Station statistics keyed by normalized MAC address
            val links = HashMap<String, Pair<String, Map<*, *>>>()
            // Walks every radio's station list and tags each station with a band chosen by
            // comparing that radio's channel with 36; a missing or unparsable channel counts as 0.
            for (info in map["wlanInfo"] as? List<Map<*, *>> ?: emptyList()) {
                val channel = info["st_channel"]?.toString()?.toIntOrNull() ?: 0
                val band = if (channel >= 36) "" else ""
                for (link in info["apLinkList"] as? List<Map<*, *>> ?: emptyList()) {
                    // Only MACs that normalize are stored, and always in upper-case colon form, so
                    // that the normalized key used in the host loop can find them.
                    val mac = formatMacAddress(link["mac"]?.toString() ?: "")
                    if (mac != null) {
                        // putIfAbsent keeps the first radio that reports a MAC, so a station
                        // listed under two radios keeps the first band and statistics.
                        links.putIfAbsent(mac, Pair(band, link))
                    }
                }
            }
            // A LinkedHashMap keeps the router's host order while removing duplicate MACs.
            val byMac = LinkedHashMap<String, ConnectedDevice>()
            for (host in hosts) {
                // Hosts without an IP or MAC, or with blank ones, are skipped and never appear as
                // devices.
                val ip = host[""]?.toString()?.trim() ?: continue
                val rawMac = host[""]?.toString()?.trim() ?: continue
                if (ip.isBlank() || rawMac.isBlank()) continue
                // A MAC that does not normalize falls back to its lower-case raw text. Such a key
                // can never match the upper-case keys in `links`, so the device gets no
                // statistics: "AA-BB-CC-DD-EE-FF" matches "AA:BB:CC:DD:EE:FF", but "unknown" does
                // not.
                val key = formatMacAddress(rawMac) ?: rawMac.lowercase(Locale.ROOT)
                // With duplicate MACs, the first host entry wins and later ones are dropped.
                if (byMac.containsKey(key)) continue
                val link = links[key]
                val stats = link?.second
                // Picks the first usable name, trying the host-list name first and then the
                // station's own name, and rejecting null, blank and "*". For example, a host-list
                // name of "*" with a station name of "laptop" gives "laptop", and with no usable
                // name at all the result is "*".
                val name = listOf(names[ip], stats?.get("host")?.toString())
                    .filter { it != null && !it.isBlank() && it != "*" }
                    .firstOrNull() ?: "*"
                // A device with no matching Wi-Fi station, or with fields that do not parse, gets
                // rssi 0, an empty band and zero packet counts.
                val rssi = stats?.get("rssi")?.toString()?.toIntOrNull() ?: 0
                val band = link?.first ?: ""
                val txPackets = stats?.get("tx_packets")?.toString()?.toLongOrNull() ?: 0L
                val rxPackets = stats?.get("rx_packets")?.toString()?.toLongOrNull() ?: 0L
                byMac[key] = ConnectedDevice(name, ip, rawMac, rssi, band, txPackets, rxPackets)
            }
            devices = byMac.values.toList()
        } else {
            // Fallback path: entries are added without filtering, so missing IP or MAC fields
            // become empty strings and duplicates remain.
            val list = ArrayList<ConnectedDevice>()
            for (entry in map[""] as? List<Map<*, *>> ?: emptyList()) {
                val name = entry["host"]?.toString() ?: "*"
                val ip = entry[""]?.toString() ?: ""
                val mac = entry["mac"]?.toString() ?: ""
                list.add(ConnectedDevice(name, ip, mac))
            }
            for (info in map["wlanInfo"] as? List<Map<*, *>> ?: emptyList()) {
                val channel = info["st_channel"]?.toString()?.toIntOrNull() ?: 0
                val band = if (channel >= 36) "" else ""
                for (link in info["apLinkList"] as? List<Map<*, *>> ?: emptyList()) {
                    val mac = link["mac"]?.toString() ?: ""
                    // Matching here compares raw MAC text ignoring case, with no normalization, so
                    // "aa-bb-…" and "AA:BB:…" are treated as different devices; the search is
                    // linear for each station.
                    val index = list.indexOfFirst { it.mac.equals(mac, ignoreCase = true) }
                    if (index >= 0) {
                        val device = list[index]
                        // An existing device only gets its rssi and band replaced. If the new rssi
                        // does not parse, the old one is kept, and packet counts are not copied
                        // onto it.
                        val rssi = link["rssi"]?.toString()?.toIntOrNull() ?: device.rssi
                        list[index] = device.copy(rssi = rssi, band = band)
                    } else if (mac.length > 0) {
                        val name = link["host"]?.toString() ?: "*"
                        val rssi = link["rssi"]?.toString()?.toIntOrNull() ?: 0
                        val txPackets = link["tx_packets"]?.toString()?.toLongOrNull() ?: 0L
                        val rxPackets = link["rx_packets"]?.toString()?.toLongOrNull() ?: 0L
                        list.add(ConnectedDevice(name, "", mac, rssi, band, txPackets, rxPackets))
                    }
                }
            }
            devices = list
        }
        val macFilterRules = parseMacFilterList(map)
        val qosRules = parseQosRules(map)
        // Filtering counts as on only when the value is exactly "1"; a missing field means off.
        val macFilterEnabled = map["macFilterEnabled"]?.toString() == "1"
        val macFilterMode = map["macFilterMode"]?.toString()?.toIntOrNull() ?: 0
        // Counts distinct station MACs across all radios, separately from the device list, so the
        // two numbers can differ.
        val connectedMacs = countConnectedMacs(map)
        return DeviceOverview(devices, macFilterRules, qosRules, macFilterEnabled, macFilterMode, connectedMacs)
    }

    /**
     * Like the other readers, each call fetches the router state again; an empty response gives an
     * empty list.
     */
    suspend fun getMacFilterList(): List<MacFilterRule> {
        val map = fetchData()
        if (map.isEmpty()) {
            return emptyList()
        }
        return parseMacFilterList(map)
    }

    /**
     * Throws before touching `delegate` when multi-profile support is absent. Otherwise it gets
     * the profile of that name, creating it when needed, and wraps the returned boundary handler
     * in a ProfileAdapter.
     */
    fun createProfile(name: String): ProfileAdapter {
        if (!WebkitFeature.MULTI_PROFILE.isSupported()) {
            throw WebkitFeature.unsupportedOperation()
        }
        return ProfileAdapter(
            BoundaryReflection.castTo(
                ProfileBoundaryInterface::class.java,
                (delegate as ProfileStoreBoundaryInterface).getOrCreateProfile(name)
            ) as ProfileBoundaryInterface
        )
    }

    suspend fun getQosRules(): List<QosRule> {
        val map = fetchData()
        if (map.isEmpty()) {
            return emptyList()
        }
        return parseQosRules(map)
    }

    /**
     * Unlike the list readers, an empty response yields null here, not an empty object; missing
     * speeds default to 0 and the rule list is parsed from the same snapshot.
     */
    suspend fun getQosSettings(): QosSettings? {
        val map = fetchData()
        if (map.isEmpty()) {
            return null
        }
        val enabled = map["qosEnabled"]?.toString() == "1"
        val speedUp = map["qosSpeed_up"]?.toString()?.toIntOrNull() ?: 0
        val speedDown = map["qosSpeed_down"]?.toString()?.toIntOrNull() ?: 0
        return QosSettings(enabled, speedUp, speedDown, parseQosRules(map))
    }

    /**
     * Entries without a usable IP are skipped; the IP and MAC are each read from one of two
     * alternative keys, whichever is present first.
     */
    suspend fun getAddressReservations(): List<AddressReservation> {
        val map = fetchData()
        if (map.isEmpty()) {
            return emptyList()
        }
        val entries = map[""] as? List<Map<*, *>> ?: emptyList()
        val list = ArrayList<AddressReservation>()
        for (entry in entries) {
            val ip = (entry["ipAddr"] ?: entry[""])?.toString()?.trim() ?: continue
            if (ip.isBlank()) continue
            val id = entry[""]?.toString()?.toIntOrNull() ?: 0
            val mac = (entry["macAddr"] ?: entry["mac"])?.toString()?.trim() ?: ""
            // Comments are stored in Base64, and a comment that fails to decode is kept as raw
            // text.
            val comment = decodeBase64(entry["comment"]?.toString() ?: "")
            list.add(AddressReservation(id, ip, mac, comment))
        }
        return list
    }

    /**
     * Returns hour and minute from the first restart schedule; when no schedule exists the result
     * is disabled at 00:00.
     */
    suspend fun getRestartSchedule(): RestartSchedule {
        val map = fetchData()
        if (map.isEmpty()) {
            return RestartSchedule(0, 0, false)
        }
        val schedule = filterRestartSchedules(map).firstOrNull() ?: return RestartSchedule(0, 0, false)
        val time = schedule["time"]?.toString() ?: ""
        // Only the text before '-' is used, that is the start of a "start-end" range.
        val parts = time.substringBefore('-').trim().split(*charArrayOf())
        // Values are clamped instead of rejected, so a stored hour of 25 becomes 23. A part that
        // is missing or not a number becomes 0, and the schedule is still reported as enabled.
        val hour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 0
        val minute = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        return RestartSchedule(hour, minute, true)
    }

    /**
     * No caching: every caller gets a fresh network round trip, and the blocking client call is
     * moved off the caller's dispatcher.
     */
    suspend fun fetchData(): Map<*, *> = withContext(Dispatchers.IO) {
        (delegate as RouterClient).fetchStatus()
    }

    /**
     * Returns null when the router gives no data or no radio matches the requested band.
     */
    suspend fun getWlanConfig(is5g: Boolean): WlanConfig? {
        val map = fetchData()
        if (!map.isEmpty()) {
            val wlan = findWlanByBand(map, is5g)
            if (wlan != null) {
                val enabled = wlan["wlanEnabled"]?.toString() == "1"
                val ssid = decodeBase64(wlan["ssid"]?.toString() ?: "")
                val mac = wlan["wlanMacAddr"]?.toString() ?: ""
                val band = if (is5g) "" else ""
                val channel = wlan["channel"]?.toString() ?: "0"
                // Converts the router's width code to MHz: 1 gives 40, 2 gives 80, and anything
                // else gives 20. `saveWlanSettings` applies the reverse mapping.
                val width = when (wlan["channelWidth"]?.toString()?.toIntOrNull() ?: 0) {
                    1 -> 40
                    2 -> 80
                    else -> 20
                }
                // A missing or unparsable regulatory domain defaults to 1.
                val regDomain = wlan["regDomain"]?.toString()?.toIntOrNull() ?: 1
                val encryption = getEncryptionName(wlan["encrypt"]?.toString())
                val cipher = when (wlan[""]?.toString()) {
                    "1" -> ""
                    "2" -> "AES"
                    "3" -> ""
                    else -> "Unknown"
                }
                val password = decodeBase64(wlan[""]?.toString() ?: "")
                // A network counts as hidden only when broadcast is exactly "0", which matches how
                // `saveWlanSettings` writes `hidden`.
                val hidden = wlan["broadSSID"]?.toString() == "0"
                val wpsEnabled = wlan["wscEnabled"]?.toString() == "1"
                return WlanConfig(
                    enabled, ssid, mac, band, channel, width, regDomain, encryption, cipher, password,
                    hidden, wpsEnabled, is5g
                )
            }
        }
        return null
    }

    /** Returns an empty string when the router answered with a parsable status, else a description of the failure. */
    suspend fun testConnection(host: String, username: String, password: String): String {
        // The credentials go into the shared RouterSession before the request is made, so they
        // stay in place for all later router calls even when this test fails.
        val client = delegate as RouterClient
        RouterSession.host = host
        RouterSession.username = username
        RouterSession.password = password
        client.baseUrl = RouterSession.host
        // A null result means the request never got an HTTP answer.
        val result = client.request("", "wl_base=0&")
            ?: return "cannot reach " + client.baseUrl + " (network error)"
        val code = result.code
        val body = result.body
        if (code != 200) {
            // The first 80 characters of the body are added with newlines turned into spaces, so
            // the message stays on one line.
            val snippet = body.take(80).replace('\n', ' ')
            return "HTTP $code: $snippet"
        }
        // HTTP 200 alone is not enough: success also requires the body to parse into a non-empty
        // status map.
        if (!CommonUtils.parseStatus(body).isEmpty()) {
            return ""
        }
        val lastError = ParseDiagnostics.lastError
        // Adds the last recorded parse error, when there is one, to help explain an unparsable
        // body.
        val suffix = if (lastError != null) " | $lastError" else ""
        return "parse returned empty (body " + body.length + " chars)" + suffix
    }

    /**
     * Handles a change to the half-open range from positionStart to positionStart + itemCount, so
     * start 3 with count 2 touches positions 3 and 4. Attached holders get flagged and their
     * decoration insets marked dirty, while cached holders in the range get flagged and evicted
     * from the cache.
     */
    fun markViewHoldersUpdated(positionStart: Int, itemCount: Int) {
        val recyclerView = delegate as RecyclerView
        val childCount = recyclerView.mChildHelper.unfilteredChildCount()
        val positionEnd = itemCount + positionStart
        for (i in 0 until childCount) {
            val view = recyclerView.mChildHelper.unfilteredChildAt(i)
            val holder = RecyclerView.getChildViewHolderInt(view)
            // Holders set to be ignored are skipped among attached children; the cached pass below
            // has no such check.
            if (holder != null && !holder.shouldIgnore()) {
                val position = holder.position
                if (position >= positionStart && position < positionEnd) {
                    holder.addFlags(2)
                    holder.addFlags(1024)
                    (view.layoutParams as ItemLayoutParams).insetsDirty = true
                }
            }
        }
        val recycler = recyclerView.mRecycler
        val cachedViews = recycler.cachedViews
        // Walks the cache backwards because `recycleCachedViewAt` removes that entry, which keeps
        // the indexes that are still to be visited valid.
        for (i in cachedViews.size - 1 downTo 0) {
            val holder = cachedViews[i]
            if (holder != null) {
                val position = holder.position
                if (position >= positionStart && position < positionEnd) {
                    holder.addFlags(2)
                    recycler.recycleCachedViewAt(i)
                }
            }
        }
        // Records that item contents changed, for the next layout pass.
        recyclerView.mItemsChanged = true
    }

    /**
     * Shifts every holder at or after positionStart by itemCount: inserting 2 items at 5 moves a
     * holder at 5 to 7 and leaves the one at 4 alone.
     */
    fun offsetPositionsForAdd(positionStart: Int, itemCount: Int) {
        val recyclerView = delegate as RecyclerView
        val childCount = recyclerView.mChildHelper.unfilteredChildCount()
        for (i in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.unfilteredChildAt(i))
            if (holder != null && !holder.shouldIgnore() && holder.position >= positionStart) {
                if (RecyclerView.sVerboseLoggingEnabled) {
                    Log.d(
                        "RecyclerView",
                        "offsetPositionRecordsForInsert attached child " + i + " holder " + holder + " now at position " +
                            (holder.position + itemCount)
                    )
                }
                holder.offsetPosition(itemCount, false)
                // The structure-changed flag is set only when an attached holder actually moves;
                // shifted cached holders do not set it.
                recyclerView.mState.structureChanged = true
            }
        }
        val cachedViews = recyclerView.mRecycler.cachedViews
        for (i in cachedViews.indices) {
            val holder = cachedViews[i]
            if (holder != null && holder.position >= positionStart) {
                if (RecyclerView.sVerboseLoggingEnabled) {
                    Log.d(
                        "RecyclerView",
                        "offsetPositionRecordsForInsert cached " + i + " holder " + holder + " now at position " +
                            (holder.position + itemCount)
                    )
                }
                holder.offsetPosition(itemCount, false)
            }
        }
        // Requests a relayout and marks that items were added or removed, even when no holder
        // needed moving.
        recyclerView.requestLayout()
        recyclerView.mItemsAddedOrRemoved = true
    }

    /**
     * Moves the holder at `from` to `to` and slides everything between them by one to close the
     * gap. From 2 to 5: 2 becomes 5 and 3..5 become 2..4. From 5 to 2: 5 becomes 2 and 2..4 become
     * 3..5. Both ends of the range are inclusive.
     */
    fun offsetPositionsForMove(from: Int, to: Int) {
        val recyclerView = delegate as RecyclerView
        val childCount = recyclerView.mChildHelper.unfilteredChildCount()
        var cachedOffset = -1
        val start: Int
        val end: Int
        val childOffset: Int
        // Moving forward shifts the holders in between down by one, and moving backward shifts
        // them up by one.
        if (from < to) {
            start = from
            end = to
            childOffset = -1
        } else {
            end = from
            start = to
            childOffset = 1
        }
        for (i in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.unfilteredChildAt(i))
            if (holder != null) {
                val position = holder.position
                if (position >= start && position <= end) {
                    if (RecyclerView.sVerboseLoggingEnabled) {
                        Log.d("RecyclerView", "offsetPositionRecordsForMove attached child $i holder $holder")
                    }
                    // The moved holder itself jumps by the full distance, since its position is
                    // checked before any offset is applied.
                    if (holder.position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(childOffset, false)
                    }
                    recyclerView.mState.structureChanged = true
                }
            }
        }
        val cachedViews = recyclerView.mRecycler.cachedViews
        val cachedStart: Int
        val cachedEnd: Int
        // The cache pass uses the same range, and `cachedOffset` keeps its initial -1 for a
        // forward move and becomes 1 for a backward move, mirroring `childOffset`.
        if (from < to) {
            cachedStart = from
            cachedEnd = to
        } else {
            cachedEnd = from
            cachedStart = to
            cachedOffset = 1
        }
        for (i in cachedViews.indices) {
            val holder = cachedViews[i]
            if (holder != null) {
                val position = holder.position
                if (position >= cachedStart && position <= cachedEnd) {
                    if (position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(cachedOffset, false)
                    }
                    if (RecyclerView.sVerboseLoggingEnabled) {
                        Log.d("RecyclerView", "offsetPositionRecordsForMove cached child $i holder $holder")
                    }
                }
            }
        }
        recyclerView.requestLayout()
        recyclerView.mItemsAddedOrRemoved = true
    }

    /**
     * Only settings_version 3 is parsed; any other version is logged and replaced by default
     * settings. A missing settings_version or features object throws JSONException.
     */
    @Throws(JSONException::class)
    fun parseSettings(json: JSONObject): CrashSettings {
        val version = json.getInt("settings_version")
        val transform: SettingsTransform
        if (version != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version " + version +
                    ". Using default settings values.",
                null
            )
            // Transform 0 takes the default branch of the `when` below, and 18 takes the parsing
            // branch.
            transform = SettingsTransform(0)
        } else {
            transform = SettingsTransform(18)
        }
        val timeSource = delegate as TimeSource
        val settings: CrashSettings
        when (transform.type.toInt()) {
            0 -> settings = SettingsTransform.defaultSettings(timeSource)
            else -> {
                // Defaults apply to missing keys: a 3600-second cache duration, 10.0 uploads per
                // minute, a backoff base of 1.2 and a 60-second backoff step.
                val cacheDuration = json.optInt("cache_duration", 3600)
                val uploadRate = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
                val backoffBase = json.optDouble("on_demand_backoff_base", 1.2)
                val backoffStep = json.optInt("on_demand_backoff_step_duration_seconds", 60)
                val sessionLimits: SessionLimits
                if (json.has("session")) {
                    val maxEvents = json.getJSONObject("session").optInt("max_custom_exception_events", 8)
                    sessionLimits = SessionLimits(maxEvents)
                } else {
                    // Without a session object, calling optInt on an empty JSONObject simply
                    // yields the default of 8.
                    val maxEvents = JSONObject().optInt("max_custom_exception_events", 8)
                    sessionLimits = SessionLimits(maxEvents)
                }
                val features = json.getJSONObject("features")
                val collectReports = features.optBoolean("collect_reports", true)
                val collectAnrs = features.optBoolean("collect_anrs", false)
                val collectBuildIds = features.optBoolean("collect_build_ids", false)
                val switches = FeatureSwitches(collectReports, collectAnrs, collectBuildIds, 0)
                // An explicit expires_at wins. Otherwise expiry is now plus the cache duration in
                // milliseconds, so the default 3600 gives now + 3,600,000 ms.
                val expiresAt = if (json.has("expires_at")) json.optLong("expires_at")
                else System.currentTimeMillis() + cacheDuration * 1000L
                settings = CrashSettings(expiresAt, sessionLimits, switches, uploadRate, backoffBase, backoffStep)
            }
        }
        return settings
    }

    /**
     * An empty response gives filtering off, mode 0 and no rules.
     */
    suspend fun getMacFilterConfig(): MacFilterConfig {
        val map = fetchData()
        if (map.isEmpty()) {
            return MacFilterConfig(false, 0, emptyList())
        }
        val enabled = map["macFilterEnabled"]?.toString() == "1"
        val mode = map["macFilterMode"]?.toString()?.toIntOrNull() ?: 0
        return MacFilterConfig(enabled, mode, parseMacFilterList(map))
    }

    /**
     * Success means a non-empty reply. The catch order matters: ConnectException and
     * UnknownHostException are both IOExceptions, so they must come before the IOException case to
     * be treated as failure.
     */
    suspend fun reboot(): Boolean {
        try {
            val response = (delegate as RouterClient).post("", "reboot_set=1&app=reboot&wl_link=0&")
            return response.length > 0
        } catch (e: ConnectException) {
            return false
        } catch (e: UnknownHostException) {
            return false
        } catch (e: IOException) {
            // A dropped connection after the request went out counts as success
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Removes the rule and then reads the rules again. If no rule for another address is left, QoS
     * is switched off; excluding the address covers the case where the router still lists it.
     */
    suspend fun removeQosLimit(ip: String): Boolean {
        val address = ip.trim()
        if (!removeQosRule(address)) {
            return false
        }
        val remaining = getQosRules().filter { it.ip != address }
        if (remaining.isEmpty()) {
            setQosEnabled(false)
        }
        return true
    }

    suspend fun removeQosRule(ip: String): Boolean {
        // Returns true when no rule has this IP, since there is nothing to delete.
        val rule = getQosRules().firstOrNull { it.ip == ip } ?: return true
        val client = delegate as RouterClient
        val comment = encodeBase64(rule.comment)
        // The delete echoes every stored field of the rule, with the decoded comment encoded to
        // Base64 again.
        val body = "comment=" + comment + "&host=" + rule.host + "&host_ip=" + rule.ip +
            "&host_mask=255.255.255.255&rate_up=" + rule.rateUp + "&rate_down=" + rule.rateDown +
            "&ceil_up=" + rule.ceilUp + "&ceil_down=" + rule.ceilDown + "&qosList=del&app=qos&wl_link=0&"
        return client.post("", body).length > 0
    }

    /**
     * Acts only when filtering is on. In mode 0 with only block rules it switches to mode 1, and
     * with no rules it turns filtering off. Every other case returns false and leaves the router
     * unchanged.
     */
    suspend fun normalizeMacFilter(): Boolean {
        val config = getMacFilterConfig()
        if (!config.enabled) {
            return false
        }
        if (!config.rules.isEmpty()) {
            if (config.mode == 0) {
                if (config.rules.all { it.isBlockRule() }) {
                    return setMacFilterEnabled(true, 1)
                }
                return false
            }
            return false
        }
        return setMacFilterEnabled(false, 1)
    }

    suspend fun addAddressReservation(mac: String, ip: String, comment: String): Boolean {
        val macAddr = mac.trim()
        val ipAddr = ip.trim()
        // Requires a non-blank MAC and a valid dotted IPv4 address; the MAC is not normalized.
        if (macAddr.isBlank() || !isValidIpAddress(ipAddr)) {
            return false
        }
        // The comment defaults to the MAC and is cut to 31 characters before encoding, so the
        // limit applies to text length, not to encoded length.
        val encodedComment = encodeBase64((if (comment.isBlank()) macAddr else comment).take(31))
        val body = "comment=" + encodedComment + "&macAddr=" + macAddr + "&ipAddr=" + ipAddr + ""
        return (delegate as RouterClient).post("", body).length > 0
    }

    /**
     * `delegate` must be an array with at least two factories; the first one that supports the
     * type answers.
     */
    override fun messageInfoFor(messageType: Class<*>): ProtoMessageInfo? {
        for (i in 0 until 2) {
            val factory = (delegate as Array<ProtoInfoFactory>)[i]
            if (factory.isSupported(messageType)) {
                return factory.messageInfoFor(messageType)
            }
        }
        // When neither factory fits, `noFactory` is called with the message, and null is returned
        // only if that call comes back.
        FactoryErrors.noFactory("No factory is available for message type: " + messageType.name)
        return null
    }

    override fun accept(client: Any?, source: Any?) {
        val taskSource = source as TaskSource
        when (type.toInt()) {
            // Writes the interface token and then a 0/1 presence marker, followed by the request
            // only when it exists, and sends transaction 1 one-way.
            16 -> {
                val service = (client as RemoteServiceClient).getService() as RemoteServiceStub
                val request = delegate as RequestParcel?
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                if (request == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    request.writeToParcel(parcel, 0)
                }
                try {
                    service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    // The parcel is recycled in `finally`, so it is released even when transact
                    // throws.
                    parcel.recycle()
                }
                // One-way calls return no reply, so the task is completed with null as soon as the
                // call is sent.
                taskSource.setResult(null)
            }
            else -> {
                val service = (client as ServiceClient).getService() as ServiceStub
                // Here the result comes back asynchronously: the callback is passed as a binder so
                // the remote side can complete the task source later.
                val callback = ResultCallback(delegate as CallbackRequest, taskSource)
                val parcel = service.obtainParcel()
                ParcelWriter.writeStrongBinder(parcel, callback)
                service.transactOneway(parcel, 27)
            }
        }
    }

    override fun logEvent(appId: String?, name: String?, params: Bundle?) {
        val service = delegate as MeasurementService
        // A null or empty app ID only logs a warning when a host exists, and the event is dropped.
        if (TextUtils.isEmpty(appId)) {
            val host = service.host
            if (host != null) {
                val logger = host.logger
                MeasurementHost.requireLogger(logger)
                logger.warn.logWithArg(name, "AppId not known when logging event")
            }
            return
        }
        // Logging is queued on the service scheduler and is not run on the caller's thread.
        service.scheduler().post(EventTask(this, appId, name, params, 16))
    }

    override fun isSupported(messageType: Class<*>): Boolean {
        for (i in 0 until 2) {
            if ((delegate as Array<ProtoInfoFactory>)[i].isSupported(messageType)) {
                return true
            }
        }
        return false
    }

    /**
     * Start and end are set to the same clamped time, so hour 7 and minute 5 give "07:05-07:05"
     * and hour 30 becomes 23.
     */
    suspend fun setRestartSchedule(enabled: Boolean, hour: Int, minute: Int): Boolean {
        val client = delegate as RouterClient
        val h = hour.coerceIn(0, 23)
        val m = minute.coerceIn(0, 59)
        val hourText = h.toString().padStart(2, '0')
        val minuteText = m.toString().padStart(2, '0')
        val time = "$hourText:$minuteText-$hourText:$minuteText"
        val schedules = filterRestartSchedules(fetchData())
        // Disabling deletes every restart schedule and returns true when there are none. A failed
        // delete makes the result false, but the remaining deletes are still sent.
        if (!enabled) {
            if (schedules.isEmpty()) {
                return true
            }
            var success = true
            for (schedule in schedules) {
                // These are raw stored values, so the comment is sent exactly as the router stored
                // it, already encoded, with no decoding or re-encoding.
                val comment = schedule["comment"] ?: ""
                val day = schedule["day"] ?: "127"
                val scheduleTime = schedule["time"] ?: time
                val id = schedule[""]
                val body = "comment=" + comment + "&type=1&day=" + day + "&time=" + scheduleTime +
                    "&scheduleList=del&id=" + id + "&schedule_set=del&app=schedule&wl_link=0&"
                if (client.post("", body).length == 0) {
                    success = false
                }
            }
            return success
        }
        // Enabling carries over the comment and ID of the first existing schedule. With no
        // schedule, the comment is "Scheduled Restart" in Base64 and the ID is empty. The day
        // value is always 127.
        val existing = schedules.firstOrNull()
        val comment = existing?.get("comment")?.toString() ?: encodeBase64("Scheduled Restart")
        val id = existing?.get("")?.toString() ?: ""
        val body = "comment=" + comment + "&type=1&day=127&time=" + time + "&scheduleList=add&id=" + id +
            "&app=schedule&wl_link=0&"
        return client.post("", body).length > 0
    }

    override fun parentEnd(): Int {
        val layoutManager = delegate as ItemLayoutManager
        // The parent's content end is its height minus the bottom padding.
        return layoutManager.height - layoutManager.paddingBottom()
    }

    suspend fun addQosRule(ip: String, ceilUp: Int, ceilDown: Int, comment: String): Boolean {
        val address = ip.trim()
        if (!isValidIpAddress(address)) {
            return false
        }
        // Ceilings are clamped to 0..12799 instead of being rejected.
        val up = ceilUp.coerceIn(0, 12799)
        val down = ceilDown.coerceIn(0, 12799)
        val encodedComment = encodeBase64((if (comment.isBlank()) address else comment).take(31))
        // QoS must be switched on first, and a failure there stops the add.
        if (!setQosEnabled(true)) {
            return false
        }
        // Deletes any rule for the same IP before adding, so the add replaces it; the outcome of
        // that delete is ignored.
        removeQosRule(address)
        val body = "comment=" + encodedComment + "&host=1 " + address + " 255.255.255.255&host_ip=" + address +
            "&host_mask=255.255.255.255&rate_up=0&rate_down=0&ceil_up=" + up + "&ceil_down=" + down +
            "&qosList=add&id=&app=qos&wl_link=0&"
        val client = delegate as RouterClient
        return client.post("", body).length > 0
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        // Always reports the item as not handled.
        return false
    }

    /**
     * An invalid MAC returns false. Otherwise the first block rule for the MAC is removed, and the
     * filter is then tidied using a fresh read.
     */
    suspend fun unblockDevice(mac: String): Boolean {
        val address = formatMacAddress(mac) ?: return false
        val config = getMacFilterConfig()
        val rule = config.rules.firstOrNull { it.macAddr.equals(address, ignoreCase = true) && it.isBlockRule() }
        if (rule != null) {
            if (!removeMacFilterRule(rule)) {
                return false
            }
        }
        val updated = getMacFilterConfig()
        if (!updated.enabled) {
            return true
        }
        // Same tidy-up as `normalizeMacFilter`, except that the cases with nothing to change
        // return true, since unblocking itself succeeded.
        if (!updated.rules.isEmpty()) {
            if (updated.mode == 0) {
                if (updated.rules.all { it.isBlockRule() }) {
                    return setMacFilterEnabled(true, 1)
                }
                return true
            }
            return true
        }
        return setMacFilterEnabled(false, 1)
    }

    override fun childStart(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        // The child's start includes its decoration inset and top margin, so it lies above the
        // view's own top.
        return view.top - layoutParams.decorInsets.top - layoutParams.topMargin
    }

    suspend fun saveWlanSettings(
        is5g: Boolean,
        ssid: String,
        password: String,
        encryption: String,
        channel: String,
        width: Int,
        enabled: Boolean,
        hidden: Boolean
    ): Boolean {
        // Needs the current radio entry, because every field not passed in is copied from it;
        // without data or a matching radio nothing is sent.
        val map = fetchData()
        if (map.isEmpty()) {
            return false
        }
        val wlan = findWlanByBand(map, is5g) ?: return false
        // The radio's index must parse from the status map, or the save is refused.
        val index = map[if (is5g) "" else ""]?.toString()?.toIntOrNull() ?: return false
        // Encryption names become router codes, and any unrecognized name sends "6".
        val encryptCode = when (encryption) {
            "" -> "2"
            "" -> "6"
            "" -> "1"
            "None" -> "0"
            "" -> "4"
            else -> "6"
        }
        val channelValue: String
        // "Auto" and text without digits both become channel "0"; otherwise only the digits are
        // kept, so "Ch 11" becomes "11".
        if (channel != "Auto") {
            val digits = channel.filter { it.isDigit() }
            channelValue = if (digits.isBlank()) "0" else digits
        } else {
            channelValue = "0"
        }
        val widthCode = when (width) {
            40 -> 1
            80 -> 2
            else -> 0
        }
        // Unchanged radio settings are echoed from the current entry, with defaults where they are
        // missing; the SSID and password are Base64-encoded, and broadcast is written as "0" when
        // hidden.
        val body = StringBuilder("wlanEnabled=").append(if (enabled) "1" else "0").append("&wlanMacAddr=")
            .append(wlan["wlanMacAddr"] ?: "").append("&wlanMode=")
            .append(wlan["wlanMode"] ?: "0").append("&wlanBand=")
            .append(wlan["wlanBand"] ?: "0").append("&ssid=").append(encodeBase64(ssid))
            .append("&broadSSID=").append(if (hidden) "0" else "1").append("&regDomain=")
            .append(wlan["regDomain"] ?: 1).append("&channel=").append(channelValue)
            .append("&channelWidth=").append(widthCode).append("&channelBand=")
            .append(wlan["channelBand"] ?: "0").append("&encrypt=").append(encryptCode)
            .append("")
            .append(wlan[""] ?: "3").append("")
            .append(wlan[""] ?: "0").append("").append(encodeBase64(password))
            .append("&rp_encrypt=")
            .append(wlan["rp_encrypt"] ?: "0").append("&wl_base_set=save&wl_idx=")
            .append(index).append("&wscConfigured=1&app=").append(if (is5g) "" else "base")
            .append("&wl_link=0&")
            .toString()
        val client = delegate as RouterClient
        return client.post("", body).length > 0
    }

    @Throws(IOException::class)
    override fun channel(): FileChannel? {
        val descriptor = delegate as ParcelFileDescriptor
        // A stat size of -1 means the descriptor is not a regular file, so it is closed and an
        // error is raised. Otherwise the returned channel's stream owns the descriptor and closes
        // it.
        if (descriptor.statSize != -1L) {
            return ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel
        }
        descriptor.close()
        Errors.fail("Not a file: " + descriptor.toString())
        return null
    }

    override fun get(): Any? {
        when (type.toInt()) {
            // Type 4 builds an event schema manager using the context from the provider in
            // `delegate`; every other type unwraps a component through a lazy provider.
            4 -> {
                val context = (delegate as InstanceProvider).get() as Context
                return EventSchemaManager(EventSchemaManager.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
            else -> {
                return ((delegate as LazyProvider).get() as ComponentHolder).component() as ComponentValue
            }
        }
    }

    override fun getSupportedFeatures(): Array<String> {
        // The feature names this listener declares to the WebView boundary.
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun provide(): Any? {
        when (type.toInt()) {
            19 -> {
                // Type 19 wraps the holder's Application, and type 20 needs the shared default
                // value to be non-null.
                val application = (delegate as ApplicationHolder).application as Application
                return AppModule(application)
            }
            20 -> {
                val value = DefaultInstances.sharedValue
                Guards.checkNotNull(value)
                return CallbackBinding(delegate as MenuModeCallback, value)
            }
            else -> {
                // Any other type forwards to the supplier, and a null supplier goes to
                // `unreachable`.
                val supplier = delegate as ProvidedValue?
                val result: Any?
                if (supplier != null) {
                    result = supplier.provide()
                } else {
                    Checks.unreachable()
                    result = null
                }
                return result
            }
        }
    }

    suspend fun setMacFilterEnabled(enabled: Boolean, mode: Int): Boolean {
        val flag = if (enabled) "1" else "0"
        val client = delegate as RouterClient
        // Sends the flag together with the mode in one save.
        val body = "macFilterEnabled=" + flag + "&macFilterMode=" + mode +
            "&mac_filter_arg_set=save&app=mac_filter&wl_link=0&"
        return client.post("", body).length > 0
    }

    override fun iterator(splitter: TextSplitter, sequence: CharSequence): Iterator<*> {
        return SplitIterator(this, splitter, sequence)
    }

    suspend fun setQosEnabled(enabled: Boolean): Boolean {
        val flag = if (enabled) "1" else "0"
        val client = delegate as RouterClient
        // Only the enable flag is sent; the speed limits are not part of this request.
        val body = "qosEnabled=" + flag + "&qos_arg_set=save&app=qos&wl_link=0&"
        return client.post("", body).length > 0
    }

    override fun childAt(index: Int): View? {
        return (delegate as ItemLayoutManager).childAt(index)
    }

    /**
     * Must run on the worker thread. When the stored session has expired, the foreground flag is
     * set, and a session starts immediately only if the process is currently in the foreground.
     */
    fun checkSessionStart() {
        val tracker = delegate as SessionTracker
        tracker.checkOnWorkerThread()
        val host = tracker.host
        val prefs = host.prefs
        MeasurementHost.requirePrefs(prefs)
        if (prefs.isSessionExpired(System.currentTimeMillis())) {
            val currentPrefs = host.prefs
            MeasurementHost.requirePrefs(currentPrefs)
            currentPrefs.foregroundFlag.set(true)
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val logger = host.logger
                MeasurementHost.requireLogger(logger)
                logger.verbose.log("Detected application was in foreground")
                // Elapsed realtime is passed only when that flag is on, and 0 otherwise. If the
                // app is not in the foreground, the flag stays set so that the next
                // `updateSession` starts the session.
                startSession(
                    System.currentTimeMillis(),
                    if (host.config.isEnabled(null, MeasurementFlags.useElapsedRealtime)) SystemClock.elapsedRealtime() else 0L
                )
            }
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val toolbar = delegate as Toolbar
        val presenter = toolbar.mMenuView.mPresenter
        // Providers prepare the menu only while no overflow menu is showing; the callback is then
        // notified in either case.
        if (presenter == null || !presenter.isOverflowMenuShowing()) {
            for (entry in toolbar.mMenuHostHelper.mMenuProviders) {
                entry.target.prepareMenu()
            }
        }
        val callback = toolbar.mMenuBuilderCallback
        callback?.onMenuModeChange(menu)
    }

    fun isPlayStoreUpToDate(): Boolean {
        val host = delegate as MeasurementHost
        val versionCode: Int
        try {
            // Any failure while looking up the package, including a missing package, is logged and
            // returns false.
            versionCode = PackageManagerWrappers.of(host.context).getPackageInfo(PackageManager.GET_META_DATA, "com.android.vending").versionCode
        } catch (e: Exception) {
            val logger = host.logger
            MeasurementHost.requireLogger(logger)
            logger.verbose.logWithArg(e, "Failed to retrieve Play Store version for Install Referrer")
            return false
        }
        return versionCode >= 80837300
    }

    override fun parentStart(): Int {
        return (delegate as ItemLayoutManager).paddingTop()
    }

    /**
     * The expiry check runs before the last-active time is updated, so it is measured against the
     * previous activity.
     */
    fun updateSession(timeMillis: Long, elapsedRealtime: Long) {
        val tracker = delegate as SessionTracker
        tracker.checkOnWorkerThread()
        tracker.checkActive()
        val host = tracker.host
        val prefs = host.prefs
        MeasurementHost.requirePrefs(prefs)
        if (prefs.isSessionExpired(timeMillis)) {
            MeasurementHost.requirePrefs(prefs)
            prefs.foregroundFlag.set(true)
            host.expiryHandler().onSessionExpired()
        }
        MeasurementHost.requirePrefs(prefs)
        // The activity time is recorded on every call, expired or not.
        prefs.lastActiveTime.set(timeMillis)
        // A session starts whenever the flag is set, whether it was just set above or left set by
        // an earlier call.
        if (prefs.foregroundFlag.get()) {
            startSession(timeMillis, elapsedRealtime)
        }
    }

    override fun childEnd(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.bottom + layoutParams.decorInsets.bottom + layoutParams.bottomMargin
    }

    /**
     * Does nothing while the host is disabled.
     */
    fun startSession(timeMillis: Long, elapsedRealtime: Long) {
        val tracker = delegate as SessionTracker
        tracker.checkOnWorkerThread()
        val host = tracker.host
        if (host.isEnabled()) {
            val prefs = host.prefs
            MeasurementHost.requirePrefs(prefs)
            prefs.lastActiveTime.set(timeMillis)
            val now = SystemClock.elapsedRealtime()
            val logger = host.logger
            MeasurementHost.requireLogger(logger)
            logger.verbose.logWithArg(now, "Session started, time")
            // The session ID is the timestamp in whole seconds, so 12,345,678 ms gives 12,345.
            val sessionId = timeMillis / 1000L
            val eventLogger = host.eventLogger
            MeasurementHost.requireEventLogger(eventLogger)
            eventLogger.setUserProperty(timeMillis, sessionId, "auto", "")
            MeasurementHost.requirePrefs(prefs)
            prefs.sessionId.set(sessionId)
            // Clearing the flag after storing the ID keeps later updates from starting another
            // session until the next expiry.
            prefs.foregroundFlag.set(false)
            val params = Bundle()
            params.putLong("", sessionId)
            MeasurementHost.requireEventLogger(eventLogger)
            eventLogger.logEventInternal(timeMillis, elapsedRealtime, params, "auto", "")
            val lastValue = prefs.lastSessionValue.get()
            // A second event is logged only when a previous value was stored.
            if (!TextUtils.isEmpty(lastValue)) {
                val extraParams = Bundle()
                extraParams.putString("", lastValue)
                MeasurementHost.requireEventLogger(eventLogger)
                eventLogger.logEventInternal(timeMillis, elapsedRealtime, extraParams, "auto", "")
            }
        }
    }

    /**
     * Only failed, non-cancelled tasks with an API status error are changed: some codes switch to
     * the fallback client and others become failed tasks with a readable message. Successes,
     * cancellations and other errors return the original task unchanged.
     */
    override fun then(task: PendingTask): Any? {
        val client = delegate as AppSetIdClient
        if (!task.isSuccessful() && !task.canceled) {
            val e = task.exception()
            if (e is ApiStatusException) {
                val code = e.status.statusCode
                if (code == 43001 || code == 43002 || code == 43003 || code == 17) {
                    return client.fallbackClient.getAppSetIdInfo()
                }
                if (code == 43000) {
                    return CommonUtils.forException(Exception("Failed to get app set ID due to an internal error. Please try again later."))
                }
                if (code == 15) {
                    return CommonUtils.forException(Exception("The operation to get app set ID timed out. Please try again later."))
                }
            }
        }
        return task
    }

    @Throws(IOException::class)
    fun writeMessageField(fieldNumber: Int, value: Any?, schema: ProtoSchema) {
        val output = delegate as ProtoOutput
        val message = value as ProtoMessage
        // Field written as length-delimited (wire type 2): the tag first, then the byte size, then
        // the body.
        output.writeTag(fieldNumber, 2)
        // The size comes from the same schema that writes the body, so the length prefix matches
        // the bytes that follow.
        output.writeUInt32NoTag(message.serializedSize(schema))
        schema.writeTo(message, this)
    }

    suspend fun blockDevice(mac: String, comment: String): Boolean {
        // An invalid MAC returns false before anything is sent.
        val address = formatMacAddress(mac) ?: return false
        // The comment defaults to "Blocked" and is cut to 31 characters.
        val encodedComment = encodeBase64((if (comment.isBlank()) "Blocked" else comment).take(31))
        val config = getMacFilterConfig()
        // Any existing rule for the MAC is removed first, block or not, so the MAC ends up with a
        // single entry.
        val existing = config.rules.firstOrNull { it.macAddr.equals(address, ignoreCase = true) }
        if (existing != null) {
            if (!removeMacFilterRule(existing)) {
                return false
            }
        }
        // Keep the current mode only while other non-block rules remain
        val hasOtherRules = config.enabled && config.mode == 0 &&
            config.rules.any { !it.macAddr.equals(address, ignoreCase = true) && !it.isBlockRule() }
        val mode = if (hasOtherRules) 0 else 1
        if (!setMacFilterEnabled(true, mode)) {
            return false
        }
        // The new rule applies on every day value 127 and for all times.
        val body = "comment=" + encodedComment + "&rule=0&macAddr=" + address +
            "&day=127&time=all&macFilterList=add&id=&app=mac_filter&wl_link=0&"
        val client = delegate as RouterClient
        if (client.post("", body).length == 0) {
            return false
        }
        // Success is confirmed by reading the blocked list again and checking that the MAC is in
        // it, not by the post reply alone.
        return getBlockedMacs().any { it.equals(address, ignoreCase = true) }
    }

    override fun onComplete(task: PendingTask) {
        val future = delegate as TaskFuture
        // Cancellation is checked before success, and a failure without an exception reaches
        // `unreachable`.
        if (task.canceled) {
            future.cancel(false)
            return
        }
        if (task.isSuccessful()) {
            future.set(task.result())
            return
        }
        val e = task.exception()
        if (e != null) {
            future.setException(e)
            return
        }
        Checks.unreachable()
    }

    override fun onConnectionFailed(result: ConnectionOutcome) {
        (delegate as ConnectionFailedHandler).onConnectionFailed(result)
    }

    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        // Each boundary port is wrapped in a MessagePortImpl so it can travel with the message.
        val boundaryMessage = BoundaryReflection.castTo(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = boundaryMessage.ports
        val portArray = arrayOfNulls<MessagePort>(ports.size)
        for (i in ports.indices) {
            val port = MessagePortImpl()
            port.boundaryInterface = BoundaryReflection.castTo(WebMessagePortBoundaryInterface::class.java, ports[i]) as WebMessagePortBoundaryInterface
            portArray[i] = port
        }
        val webMessage: WebMessageData?
        if (WebkitFeature.WEB_MESSAGE_ARRAY_BUFFER.isSupported()) {
            val payload = BoundaryReflection.castTo(
                WebMessagePayloadBoundaryInterface::class.java,
                boundaryMessage.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            val payloadType = payload.type
            if (payloadType != WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_STRING) {
                if (payloadType != WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_ARRAY_BUFFER) {
                    webMessage = null
                } else {
                    webMessage = WebMessageData(payload.asArrayBuffer, portArray)
                }
            } else {
                webMessage = WebMessageData(payload.asString, portArray)
            }
        } else {
            webMessage = WebMessageData(boundaryMessage.data, portArray)
        }
        if (webMessage != null) {
            val replyBoundary =
                BoundaryReflection.castTo(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
            // The reply-proxy peer is fetched or created here, but the result is not used further.
            replyBoundary.getOrCreatePeer(PeerFactory(replyBoundary, 3)) as ReplyProxy
            val bridge = (delegate as OmidWebMessageListener).bridge as OmidBridge
            webMessage.checkType(0)
            val data = webMessage.data
            try {
                // The payload must be JSON with a "method" string and a "data" object; parse
                // errors, including missing keys, are logged and not thrown.
                val json = JSONObject(data)
                val method = json.getString("method")
                val params = json.getJSONObject("data")
                (bridge.handler as OmidMessageHandler).handle(method, params)
            } catch (e: JSONException) {
                Log.e("OMIDLIB", "Error parsing JS message", e)
            }
        }
    }

    suspend fun updateAddressReservation(reservation: AddressReservation): Boolean {
        val comment = encodeBase64(reservation.comment)
        // The stored MAC and IP are sent as they are, with no validation, and only the comment is
        // encoded again.
        val body = "comment=" + comment + "&macAddr=" + reservation.mac + "&ipAddr=" + reservation.ip + ""
        val client = delegate as RouterClient
        return client.post("", body).length > 0
    }

    suspend fun removeMacFilterRule(rule: MacFilterRule): Boolean {
        val client = delegate as RouterClient
        val comment = encodeBase64(rule.comment)
        // Deleting a filter rule echoes every stored field, with the comment encoded to Base64
        // again.
        val body = StringBuilder("")
            .append(rule.id)
            .append("&comment=")
            .append(comment)
            .append("&rule=")
            .append(rule.rule)
            .append("&macAddr=")
            .append(rule.macAddr)
            .append("&day=")
            .append(rule.day)
            .append("&time=")
            .append(rule.time)
            .append("&macFilterList=del&app=mac_filter&wl_link=0&")
            .toString()
        return client.post("", body).length > 0
    }

    fun dispatchUpdate(op: AdapterUpdateOp) {
        val recyclerView = delegate as RecyclerView
        // Command values 1, 2, 4 and 8 go to the add, remove, update and move callbacks, and any
        // other value is ignored.
        when (op.cmd.toInt()) {
            1 -> recyclerView.mLayout.onItemsAdded(op.positionStart, op.itemCount)
            2 -> recyclerView.mLayout.onItemsRemoved(op.positionStart, op.itemCount)
            4 -> recyclerView.mLayout.onItemsUpdated(op.positionStart, op.itemCount)
            8 -> recyclerView.mLayout.onItemsMoved(op.positionStart, op.itemCount)
        }
    }

    fun findViewHolder(position: Int): ItemViewHolder? {
        val recyclerView = delegate as RecyclerView
        val childCount = recyclerView.mChildHelper.unfilteredChildCount()
        var found: ItemViewHolder? = null
        for (i in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.unfilteredChildAt(i))
            // Removed holders are skipped. A match that is not hidden ends the search, while a
            // hidden match is remembered and the search goes on.
            if (holder != null && !holder.isRemoved() && holder.position == position) {
                if (!recyclerView.mChildHelper.hiddenViews.contains(holder.itemView)) {
                    found = holder
                    break
                }
                found = holder
            }
        }
        if (found != null) {
            // If only a hidden holder matched, null is returned.
            if (!recyclerView.mChildHelper.hiddenViews.contains(found.itemView)) {
                return found
            }
            if (RecyclerView.sVerboseLoggingEnabled) {
                Log.d("RecyclerView", "assuming view holder cannot be find because it is hidden")
            }
        }
        return null
    }

    suspend fun getBlockedMacs(): Set<String> {
        val rules = getMacFilterList()
        // MACs are upper-cased and collected into a set, so callers can match them while ignoring
        // case.
        return rules.filter { it.isBlockRule() }.map { it.macAddr.uppercase(Locale.ROOT) }.toSet()
    }

    suspend fun getBandSupport(): BandSupport {
        val map = fetchData()
        if (map.isEmpty()) {
            // Without data, dual-band support is assumed for any model that is not single-band.
            return BandSupport(!RouterSession.model.singleBand)
        }
        return parseBandSupport(map)
    }

    companion object {
        @JvmField
        var instance: RouterApi? = null

        @JvmStatic
        fun isValidIpAddress(ip: String): Boolean {
            // Valid only with exactly four parts, each an integer from 0 to 255; leading zeros
            // pass, so "010" counts as 10.
            val parts = ip.split(*charArrayOf())
            if (parts.size == 4) {
                return parts.all { part -> part.toIntOrNull()?.let { it >= 0 && it < 256 } ?: false }
            }
            return false
        }

        @JvmStatic
        fun parseVersion(map: Map<*, *>): String? {
            val version = map["version"]?.toString() ?: ""
            // Returns the text between the first '(' and the last ')'. For example, "V1.2 (build
            // 7)" gives "build 7", while text with no '(', with ')' before '(', or with blank
            // contents gives null.
            if (version.contains('(')) {
                val start = version.indexOf('(') + 1
                val end = version.lastIndexOf(')')
                if (end >= start) {
                    val inner = version.substring(start, end)
                    if (!inner.isBlank()) {
                        return inner
                    }
                }
            }
            return null
        }

        /** Normalizes a MAC address to upper-case colon-separated form, or returns null if it is not valid. */
        @JvmStatic
        fun formatMacAddress(mac: String): String? {
            // Colons, dashes and dots are removed first, so "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff"
            // and mixed separators all normalize the same way.
            val hex = mac.trim().uppercase(Locale.ROOT)
                .replace(":", "")
                .replace("-", "")
                .replace(".", "")
            if (hex.length == 12) {
                for (ch in hex) {
                    if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'F')) {
                        return null
                    }
                }
                // Twelve hex digits are paired with colons, so "AABBCCDDEEFF" becomes
                // "AA:BB:CC:DD:EE:FF".
                return hex.chunked(2).joinToString(":")
            }
            return null
        }

        @JvmStatic
        fun parseMacFilterList(map: Map<*, *>): ArrayList<MacFilterRule> {
            val list = ArrayList<MacFilterRule>()
            val entries = map["macFilterList"] as? List<Map<*, *>>
            for (entry in entries ?: emptyList()) {
                // Entries without a MAC are skipped. Defaults are rule "0", day "127" and time
                // "all", and the MAC is kept as the router wrote it.
                val macAddr = entry["macAddr"]?.toString() ?: continue
                val id = entry[""]?.toString()?.toIntOrNull() ?: 0
                val rule = entry["rule"]?.toString() ?: "0"
                val comment = decodeBase64(entry["comment"]?.toString() ?: "")
                val day = entry["day"]?.toString() ?: "127"
                val time = entry["time"]?.toString() ?: "all"
                list.add(MacFilterRule(id, rule, macAddr, comment, day, time))
            }
            return list
        }

        @JvmStatic
        fun parseQosRules(map: Map<*, *>): ArrayList<QosRule> {
            val list = ArrayList<QosRule>()
            val entries = map[""] as? List<Map<*, *>>
            for (entry in entries ?: emptyList()) {
                val host = entry["host"]?.toString() ?: continue
                val ip = host.split(' ').getOrNull(1) ?: continue
                val id = entry[""]?.toString()?.toIntOrNull() ?: 0
                val comment = decodeBase64(entry["comment"]?.toString() ?: "")
                // Each limit accepts either snake_case or camelCase keys, and a missing limit
                // becomes 0.
                val ceilUp = getIntByKeys(entry, "ceil_up", "ceilUp")
                val ceilDown = getIntByKeys(entry, "ceil_down", "ceilDown")
                val rateUp = getIntByKeys(entry, "rate_up", "rateUp")
                val rateDown = getIntByKeys(entry, "rate_down", "rateDown")
                list.add(QosRule(id, host, ip, comment, ceilUp, ceilDown, rateUp, rateDown))
            }
            return list
        }

        /** Returns the first value among [keys] that parses as an integer, or 0. */
        @JvmStatic
        fun getIntByKeys(map: Map<*, *>, vararg keys: String): Int {
            // Keys are tried in order and the first one that parses wins: a ceil_up of "abc" and a
            // ceilUp of "500" give 500.
            for (key in keys) {
                val value = map[key]?.toString()?.toIntOrNull()
                if (value != null) {
                    return value
                }
            }
            return 0
        }

        @JvmStatic
        fun filterRestartSchedules(map: Map<*, *>): ArrayList<Map<*, *>> {
            val schedules = map["scheduleList"] as? List<Map<*, *>> ?: emptyList()
            // Keeps only type "1" entries and returns the raw maps, so comments are still encoded.
            return schedules.filterTo(ArrayList()) { it["type"]?.toString() == "1" }
        }

        @JvmStatic
        fun getEncryptionName(code: String?): String {
            // Code "0" is "None", and null or an unlisted code is "Unknown".
            return when (code) {
                "0" -> "None"
                "1" -> ""
                "2" -> ""
                "4" -> ""
                "6" -> ""
                else -> "Unknown"
            }
        }

        @JvmStatic
        fun findWlanByBand(map: Map<*, *>, is5g: Boolean): Map<*, *>? {
            val wlans = map["wlan"] as? List<Map<*, *>> ?: return null
            // Matches a radio by the band ID of the current router model in RouterSession.
            val bandId = if (is5g) RouterSession.model.band5Id else RouterSession.model.band24Id
            val match = wlans.firstOrNull { it[""]?.toString() == bandId }
            if (match != null) {
                return match
            }
            // Falls back to an index stored in the status map; an index outside the list gives
            // null through getOrNull.
            val index = map[if (is5g) "" else ""]?.toString()?.toIntOrNull()
            if (index != null) {
                return wlans.getOrNull(index)
            }
            return null
        }

        @JvmStatic
        fun parseBandSupport(map: Map<*, *>): BandSupport {
            // A single-band model is never reported as dual-band, whatever the router data says.
            if (RouterSession.model.singleBand) {
                return BandSupport(false)
            }
            val bandMode = map["wlanBandMode"]?.toString()?.trim()?.toIntOrNull()
            if (bandMode != null) {
                // An explicit band mode decides by bit value 2: mode 3 means dual-band and mode 1
                // does not.
                return BandSupport((bandMode and 2) != 0)
            }
            val hasValue = map[""]?.toString()?.let { !it.isBlank() } ?: false
            val wlans = map["wlan"] as? List<Map<*, *>> ?: emptyList()
            val has5g = wlans.any { it[""]?.toString() == RouterSession.model.band5Id }
            // Otherwise either signal is enough: a non-blank field value, or any radio carrying
            // the model's 5 GHz band ID.
            return BandSupport(hasValue || has5g)
        }

        @JvmStatic
        fun countConnectedMacs(map: Map<*, *>): Int {
            val macs = LinkedHashSet<String>()
            val infos = map["wlanInfo"] as? List<Map<*, *>> ?: emptyList()
            for (info in infos) {
                val links = info["apLinkList"] as? List<Map<*, *>> ?: emptyList()
                for (link in links) {
                    // MACs are trimmed and lower-cased, so "AA:BB:…" and "aa:bb:…" count once, and
                    // empty MACs are not counted.
                    val mac = link["mac"]?.toString()?.trim()?.lowercase(Locale.ROOT) ?: continue
                    if (mac.length > 0) {
                        macs.add(mac)
                    }
                }
            }
            return macs.size
        }

        /** Decodes Base64 text as UTF-8, returning the input unchanged if it is not valid Base64. */
        @JvmStatic
        fun decodeBase64(s: String): String {
            return try {
                // Base64.decode throws IllegalArgumentException on bad input, and the catch turns
                // that into a pass-through; plain text that happens to be valid Base64 still gets
                // decoded.
                val bytes = Base64.decode(s, Base64.DEFAULT)
                String(bytes, Charsets.UTF_8)
            } catch (e: Exception) {
                s
            }
        }

        @JvmStatic
        fun encodeBase64(s: String): String {
            val bytes = s.toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps line breaks out of the encoded value placed into form bodies.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        /** Formats a load value as a percentage with at most one decimal; values above 100 are taken as tenths. */
        @JvmStatic
        fun formatPercent(s: String?): String {
            if (s != null) {
                var value = s.trim()
                // Text already ending in '%', or not numeric, is returned trimmed and unchanged,
                // and null gives "0%".
                if (!value.endsWith("%")) {
                    val number = value.toDoubleOrNull()
                    if (number != null) {
                        // Rounds to one decimal place, so "45.67" gives 45.7%. "250" is above 100,
                        // so it becomes 25.0 and is shown as "25%", while exactly 100 stays
                        // "100%".
                        val rounded = Math.round((if (number > 100.0) number / 10.0 else number) * 10.0) / 10.0
                        // Whole results drop the decimal, so "12.0" gives "12%".
                        if (rounded == Math.floor(rounded)) {
                            return rounded.toInt().toString() + "%"
                        }
                        value = "$rounded%"
                    }
                }
                return value
            }
            return "0%"
        }
    }
}
