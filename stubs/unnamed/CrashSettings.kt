// Stand-ins for the crash reporter's settings types; the settings server is not rebuilt.
package unnamed

fun interface TimeSource {
    fun currentTimeMillis(): Long
}

data class SessionLimits(val maxCustomExceptionEvents: Int)

data class FeatureSwitches(val collectReports: Boolean, val collectAnrs: Boolean, val collectBuildIds: Boolean, val type: Byte)

data class CrashSettings(
    val expiresAtMillis: Long,
    val sessionLimits: SessionLimits,
    val featureSwitches: FeatureSwitches,
    val onDemandUploadRatePerMinute: Double,
    val onDemandBackoffBase: Double,
    val onDemandBackoffStepDurationSeconds: Int
)

/** Reads settings JSON of one version; type 0 knows no version and gives the defaults. */
class SettingsTransform(@JvmField val type: Byte) {
    companion object {
        /** The values that a settings JSON without fields gives, cached for an hour. */
        @JvmStatic
        fun defaultSettings(timeSource: TimeSource): CrashSettings = CrashSettings(
            timeSource.currentTimeMillis() + 3600 * 1000L,
            SessionLimits(8),
            FeatureSwitches(true, false, false, 0),
            10.0,
            1.2,
            60
        )
    }
}
