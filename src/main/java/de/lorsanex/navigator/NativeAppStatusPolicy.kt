/*
 * Parses a size-limited JSON status document into an optional maintenance window and an optional
 * minimum-update requirement, then decides which gate applies at a given moment. parse returns
 * null for malformed input instead of throwing, while unusable update fields only drop the update.
 * gate checks update enforcement first, so a required update outranks maintenance.
 */
package de.lorsanex.navigator

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

const val NativeStatusMaxBytes = 32768

data class NativeAppStatusPolicy(
    val maintenance: NativeMaintenanceWindow?,
    val update: NativeAndroidUpdate?
) {
    /**
     * With 120 required and 100 installed, Play offering 120 gives UPDATE_REQUIRED. If Play offers
     * 110, 0 or null, or the installed code is 0, the check falls through to maintenance.
     */
    fun gate(now: Instant, installedCode: Long, availablePlayCode: Long?): NativeStatusGate {
        val requiredCode = update?.minimumVersionCode
        // An update is only enforced once Play actually offers the required version.
        if (
            requiredCode != null &&
            installedCode > 0L &&
            installedCode < requiredCode &&
            availablePlayCode != null &&
            availablePlayCode >= requiredCode
        ) return NativeStatusGate.UPDATE_REQUIRED

        val window = maintenance ?: return NativeStatusGate.AVAILABLE
        // The window is half-open: exactly at startsAt the result is MAINTENANCE, and exactly at
        // endsAt it is AVAILABLE again.
        return when {
            now < window.startsAt -> NativeStatusGate.SCHEDULED
            now < window.endsAt -> NativeStatusGate.MAINTENANCE
            else -> NativeStatusGate.AVAILABLE
        }
    }

    /**
     * Unlike gate, this ignores what Play offers, and an installed code of 0 or below never counts
     * as outdated.
     */
    fun needsUpdate(installedCode: Long): Boolean {
        val required = update?.minimumVersionCode ?: return false
        return installedCode > 0L && installedCode < required
    }

    companion object {
        private val languages = listOf("de", "es", "en", "fr", "uk", "ru", "ar")
        private val versionName = Regex("""[0-9]{1,6}(\.[0-9]{1,6}){0,2}""")
        private val timestamp = Regex(
            """[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\.[0-9]{1,9})?(Z|[+-][0-9]{2}:[0-9]{2})"""
        )

        /**
         * Every require and JSON getter throws on bad input, and runCatching turns any such
         * failure into null for the whole policy.
         */
        fun parse(raw: String): NativeAppStatusPolicy? = runCatching {
            // The limit counts UTF-8 bytes, not characters.
            require(raw.toByteArray(StandardCharsets.UTF_8).size <= NativeStatusMaxBytes)
            val root = JSONObject(raw)
            // Only an integer 1 passes; a string "1" or 1.0 fails the equality.
            require(root.opt("schema_version") == 1)
            // isNull is also true for an absent key, so a missing maintenance entry means no
            // window.
            val maintenance = if (root.isNull("maintenance")) null else root.getJSONObject("maintenance").let {
                val starts = parseTimestamp(it.getString("starts_at"))
                val ends = parseTimestamp(it.getString("ends_at"))
                require(starts < ends)
                NativeMaintenanceWindow(starts, ends, translations(it.optJSONObject("message")))
            }
            val minVersion = root.opt("minimum_supported_version") as? String
            // Only integral JSON numbers are accepted. A decimal or quoted code leaves minCode
            // null, so no update is built.
            val minCode = when (val value = root.opt("minimum_supported_version_code")) {
                is Int -> value.toLong()
                is Long -> value
                else -> null
            }
            val update = if (minVersion != null && versionName.matches(minVersion) && minCode != null && minCode in 1..2_100_000_000) {
                NativeAndroidUpdate(minVersion, minCode, translations(root.optJSONObject("update_message")))
            } else null
            NativeAppStatusPolicy(maintenance, update)
        }.getOrNull()

        private fun parseTimestamp(raw: String): Instant {
            require(raw.matches(timestamp))
            return OffsetDateTime.parse(raw).toInstant()
        }

        // Keeps only non-blank messages of the supported languages within the size limits.
        private fun translations(raw: JSONObject?): Map<String, String> {
            raw ?: return emptyMap()
            // Keys outside the language list are ignored, and a dropped language simply has no
            // entry.
            return languages.mapNotNull { language ->
                val message = (raw.opt(language) as? String)?.trim()
                // Trimming happens before both limits. The length limit counts UTF-16 chars, and
                // the byte limit then counts UTF-8 bytes.
                if (message.isNullOrEmpty() || message.length > 1000) return@mapNotNull null
                if (message.toByteArray(StandardCharsets.UTF_8).size > 4096) return@mapNotNull null
                language to message
            }.toMap()
        }
    }
}
