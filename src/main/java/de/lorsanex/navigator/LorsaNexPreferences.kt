/*
 * Keeps the user's settings and progress in the private SharedPreferences file "lorsanex", where
 * each property's getter reads and its setter writes with apply(). Lists, sets and the answers map
 * each have their own encoding: a separator-joined string, a string set and a JSON object string.
 * exportData reads everything back through these getters into one JSON document, and clearAll
 * removes every key.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class LorsaNexPreferences(context: Context) {
    private val storage = context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE)

    init {
        // Drop the obsolete consent flag.
        if (storage.contains("ai_consent")) {
            storage.edit().remove("ai_consent").apply()
        }
    }

    var onboardingComplete: Boolean
        get() = storage.getBoolean("onboarding", false)
        set(value) { storage.edit().putBoolean("onboarding", value).apply() }

    var language: String
        get() = storage.getString("language", "ru") ?: "ru"
        set(value) { storage.edit().putString("language", value).apply() }

    var city: String
        get() = storage.getString("city", "") ?: ""
        set(value) { storage.edit().putString("city", value).apply() }

    var postcode: String
        get() = storage.getString("postcode", "") ?: ""
        set(value) { storage.edit().putString("postcode", value).apply() }

    /**
     * Entries are joined with the unit separator U+001F, and blank entries are dropped on read, so
     * a list of blanks reads back as empty.
     */
    var savedRoute: List<String>
        get() = storage.getString("route", "")?.split("\u001F")?.filter(String::isNotBlank) ?: emptyList()
        set(value) { storage.edit().putString("route", value.joinToString("\u001F")).apply() }

    /**
     * toSet returns a copy, so callers never hold the set instance that storage returned.
     */
    var completedActions: Set<String>
        get() = storage.getStringSet("completed", emptySet())?.toSet() ?: emptySet()
        set(value) { storage.edit().putStringSet("completed", value).apply() }

    var checkedDocuments: Set<String>
        get() = storage.getStringSet("documents", emptySet())?.toSet() ?: emptySet()
        set(value) { storage.edit().putStringSet("documents", value).apply() }

    // Random per-install id; a new one is stored when the saved value is not a valid UUID.
    val aiInstallId: String
        get() {
            val saved = storage.getString("ai_install_id", null)
            if (saved != null && runCatching { UUID.fromString(saved) }.isSuccess) return saved
            return UUID.randomUUID().toString().also {
                storage.edit().putString("ai_install_id", it).apply()
            }
        }

    /**
     * Stored as a JSON object string, and any parse failure yields an empty map instead of
     * throwing.
     */
    var answers: Map<String, String>
        get() = runCatching {
            val json = JSONObject(storage.getString("answers", "{}") ?: "{}")
            json.keys().asSequence().associateWith(json::getString)
        }.getOrDefault(emptyMap())
        set(value) {
            val json = JSONObject()
            value.forEach { (key, answer) -> json.put(key, answer) }
            storage.edit().putString("answers", json.toString()).apply()
        }

    /**
     * The sets are sorted so repeated exports of the same data give identical output, and
     * toString(2) indents by two spaces.
     */
    fun exportData(): String = JSONObject().apply {
        put("schemaVersion", 1)
        put("language", language)
        put("city", city)
        put("postcode", postcode)
        put("route", JSONArray(savedRoute))
        put("answers", JSONObject(answers))
        put("completedActions", JSONArray(completedActions.sorted()))
        put("checkedDocuments", JSONArray(checkedDocuments.sorted()))
    }.toString(2)

    /**
     * This also removes the onboarding flag and the install id, so the next aiInstallId read
     * stores a new UUID.
     */
    fun clearAll() = storage.edit().clear().apply()
}
