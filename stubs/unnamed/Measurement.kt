// Stand-ins for the app-measurement SDK's service, host and components. The analytics service is not
// rebuilt: EventLogger keeps the events and user properties that would be uploaded.
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class MeasurementService(@JvmField val host: MeasurementHost?, private val worker: Handler) {
    fun scheduler(): Handler = worker
}

class MeasurementHost(@JvmField val context: Context, @JvmField val worker: Handler) {
    @JvmField
    val logger = MeasurementLogger()

    @JvmField
    val prefs = MeasurementPrefs(context.getSharedPreferences("measurement_prefs", Context.MODE_PRIVATE))

    @JvmField
    val eventLogger = EventLogger()

    @JvmField
    val config = MeasurementConfig()

    @JvmField
    var enabled = true

    @JvmField
    var onSessionExpired = SessionExpiryHandler {}

    fun isEnabled(): Boolean = enabled

    fun expiryHandler(): SessionExpiryHandler = onSessionExpired

    companion object {
        @JvmStatic
        fun requireLogger(logger: MeasurementLogger?) = requireComponent(logger)

        @JvmStatic
        fun requirePrefs(prefs: MeasurementPrefs?) = requireComponent(prefs)

        @JvmStatic
        fun requireEventLogger(eventLogger: EventLogger?) = requireComponent(eventLogger)

        private fun requireComponent(component: Any?) {
            checkNotNull(component) { "Component not created" }
        }
    }
}

fun interface SessionExpiryHandler {
    fun onSessionExpired()
}

class MeasurementLogger {
    @JvmField
    val warn = Channel(Log.WARN)

    @JvmField
    val verbose = Channel(Log.VERBOSE)

    class Channel(private val priority: Int) {
        fun log(message: String) {
            Log.println(priority, "FA", message)
        }

        fun logWithArg(arg: Any?, message: String) {
            log("$message: $arg")
        }
    }
}

class MeasurementPrefs(prefs: SharedPreferences) {
    @JvmField
    val foregroundFlag = BooleanPref(prefs, "foreground_flag", true)

    @JvmField
    val lastActiveTime = LongPref(prefs, "last_active_time")

    @JvmField
    val sessionId = LongPref(prefs, "session_id")

    @JvmField
    val lastSessionValue = StringPref(prefs, "last_session_value")

    /** A session ends after half an hour without activity. */
    fun isSessionExpired(now: Long): Boolean = now - lastActiveTime.get() > 30 * 60 * 1000L

    class BooleanPref(private val prefs: SharedPreferences, private val key: String, private val default: Boolean) {
        fun get(): Boolean = prefs.getBoolean(key, default)

        fun set(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }

    class LongPref(private val prefs: SharedPreferences, private val key: String) {
        fun get(): Long = prefs.getLong(key, 0L)

        fun set(value: Long) = prefs.edit().putLong(key, value).apply()
    }

    class StringPref(private val prefs: SharedPreferences, private val key: String) {
        fun get(): String? = prefs.getString(key, null)
    }
}

class EventLogger {
    data class Event(val timeMillis: Long, val origin: String, val name: String, val params: Bundle)

    @JvmField
    val events = ArrayList<Event>()

    @JvmField
    val userProperties = HashMap<String, Any?>()

    fun setUserProperty(timeMillis: Long, value: Any?, origin: String, name: String) {
        userProperties[name] = value
    }

    fun logEventInternal(timeMillis: Long, elapsedRealtime: Long, params: Bundle, origin: String, name: String) {
        events.add(Event(timeMillis, origin, name, params))
    }
}

class MeasurementConfig {
    @JvmField
    val enabledFlags = HashSet<String>()

    fun isEnabled(appId: String?, flag: String): Boolean = flag in enabledFlags
}

object MeasurementFlags {
    const val useElapsedRealtime = "use_elapsed_realtime"
}

class SessionTracker(@JvmField val host: MeasurementHost) {
    @JvmField
    var initialized = true

    fun checkOnWorkerThread() {
        check(Looper.myLooper() == host.worker.looper) { "Call expected from worker thread" }
    }

    fun checkActive() {
        check(initialized) { "Not initialized" }
    }
}

/** Logs an event that the app logged, on the measurement worker. */
class EventTask(
    private val api: RouterApi,
    appId: String?,
    private val name: String?,
    private val params: Bundle?,
    type: Byte
) : Runnable {
    override fun run() {
        val host = (api.delegate as MeasurementService).host ?: return
        host.eventLogger.logEventInternal(
            System.currentTimeMillis(), SystemClock.elapsedRealtime(), params ?: Bundle(), "app", name ?: ""
        )
    }
}

object PackageManagerWrappers {
    @JvmStatic
    fun of(context: Context): PackageManagerWrapper = PackageManagerWrapper(context.packageManager)
}

class PackageManagerWrapper(private val packageManager: PackageManager) {
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo = packageManager.getPackageInfo(packageName, flags)
}
