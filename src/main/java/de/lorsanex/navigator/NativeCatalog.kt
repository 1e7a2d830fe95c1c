/*
 * Parses a catalog document and a UI copy document as JSON, then turns ids, free text and
 * structured model replies into route strings such as "emergency", "doc", "topic/<id>" or
 * "situation/<id>". Lookups scan the parsed arrays for a matching "id" or "code". routeId is the
 * one place that maps an id to a route, and both routeText and modelRoutes pass their results
 * through it. articles filters news items by place and expiry date, and load builds an instance
 * from two asset files.
 */
package de.lorsanex.navigator

import android.content.Context

import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

class NativeCatalog(catalogJson: String, uiJson: String) {
    private val content = JSONObject(catalogJson)
    private val copy = JSONObject(uiJson)
    val languages = content.optJSONArray("languages").objects()
    val modules = content.optJSONArray("modules").objects()
    val topics = content.optJSONArray("topics").objects()
    val categories = content.optJSONArray("categories").objects()
    val situations = content.getJSONObject("situations")
    val urgent = content.optJSONArray("urgentTopics").values()
    private val aliases = content.getJSONObject("aliases")
    private val situationRows = situations.keys().asSequence()
        .map(situations::getJSONObject).toList()
    private val news = content.optJSONArray("news").objects()

    /**
     * When the copy has no non-blank phrase, the key itself is returned, so a missing translation
     * shows the key instead of an empty label.
     */
    fun text(key: String, lang: String): String =
        copy.phrase(key, lang).ifBlank { key }

    fun language(code: String): JSONObject? =
        languages.firstOrNull { it.optString("code") == code }

    /**
     * Only a code with no matching language falls back to "de-DE". A matching entry without
     * "locale" yields the empty string from optString.
     */
    fun locale(code: String): String = language(code)?.optString("locale") ?: "de-DE"

    fun module(id: String): JSONObject? = modules.firstOrNull { it.optString("id") == id }

    fun topic(id: String): JSONObject? = topics.firstOrNull { it.optString("id") == id }
    fun category(id: String): JSONObject? = categories.firstOrNull { it.optString("id") == id }
    /**
     * optString(id, id) returns the id unchanged when no alias exists, so an unaliased id is
     * looked up directly.
     */
    fun situation(id: String): JSONObject? =
        situations.optJSONObject(aliases.optString(id, id))

    fun articles(place: NativePlace?): List<JSONObject> {
        if (place == null) return emptyList()
        // The dates are ISO "yyyy-MM-dd" strings, so comparing them as text follows date order. An
        // article whose lastDay equals today is kept, and a null lastDay never expires.
        val today = LocalDate.now(ZoneId.of("Europe/Berlin")).toString()
        return news.filter { article ->
            article.optString("municipality")
                .equals(place.municipality, true) &&
                (article.isNull("lastDay") || article.optString("lastDay") >= today)
        }
    }

    /**
     * Order decides ties. An id that is both a topic and a category becomes "topic/<id>" unless
     * kind is "category". A situation routes by its own stored id, not by the alias used to find
     * it.
     */
    fun routeId(id: String, kind: String = ""): String? = when {
        id == "health.emergency" || id == "urgent" || id == "emergency" -> "emergency"
        id == "letter" || id == "document" -> "doc"
        id == "other" -> "navigator"
        module(id) != null -> id
        kind == "category" && category(id) != null -> "category/$id"
        topic(id) != null -> "topic/$id"
        category(id) != null -> "category/$id"
        situation(id) != null -> "situation/${situation(id)?.optString("id")}"
        else -> null
    }

    fun routeText(text: String, lang: String): String? {
        val query = normal(text)
        if (query.isBlank()) return null
        // Padding both sides with spaces makes a match cover whole words. "notruf bitte" hits
        // "notruf", but a longer word that contains it does not.
        if (emergencyTerms.any { " $query ".contains(" ${normal(it)} ") }) return "emergency"
        // An exact normalized title match in the requested language takes precedence over the hint
        // lists.
        val exact = (modules + topics + situationRows).firstOrNull {
            normal(it.phrase("title", lang)) == query
        }
        if (exact != null) return routeId(exact.getString("id"))
        val hits = hints.filterValues { values ->
            values.any { " $query ".contains(" ${normal(it)} ") }
        }.keys
        // A query that hits two keys, such as one containing both "wohngeld" and "kindergeld",
        // yields null.
        return hits.singleOrNull()?.let(::routeId)
    }

    fun modelRoutes(reply: JSONObject, lang: String): List<String> {
        // A reply tagged with another locale is discarded, while a missing or null locale is
        // accepted.
        if (!reply.isNull("locale") && reply.optString("locale") != lang) return emptyList()
        if (reply.optString("urgencyLevel") in setOf("emergency", "immediate")) {
            return listOf("emergency")
        }
        if (reply.has("primaryTopicId") && !reply.optBoolean("clarificationNeeded")) {
            return listOfNotNull(routeId(reply.optString("primaryTopicId")))
        }
        if (reply.optString("mode") in setOf("open", "choose")) {
            val targets = reply.optJSONArray("targets").objects()
            // Each target tries topic_id before intent. Any unresolved target, a wrong target
            // count or duplicate routes return an empty list.
            val expected = if (reply.optString("mode") == "open") 1 else 2
            if (targets.size != expected) return emptyList()
            val routes = targets.map {
                routeId(it.optString("topic_id")) ?: routeId(it.optString("intent"))
            }
            return if (routes.any { it == null } || routes.distinct().size != expected) {
                emptyList()
            } else routes.filterNotNull()
        }
        if (reply.optString("status") == "suggested") {
            return listOfNotNull(routeId(reply.optString("route_id")))
        }
        return emptyList()
    }

    companion object {
        private val emergencyTerms = listOf(
            "notruf", "jemand atmet nicht", "call an ambulance",
            "someone is not breathing", "alguien no respira",
            "quelqu’un ne respire pas", "вызвать скорую помощь",
            "человек не дышит", "термінова допомога", "людина не дихає",
            "حالة طوارئ", "شخص لا يتنفس"
        )
        private val hints = mapOf(
            "housing.emergency" to listOf(
                "nowhere to sleep tonight", "kein schlafplatz heute",
                "негде ночевать", "немає де ночувати", "ليس لدي مكان للنوم"
            ),
            "employment.job_loss" to listOf(
                "lost my job", "arbeit verloren", "меня уволили",
                "звільнили з роботи", "فقدت عملي"
            ),
            "benefits.wohngeld" to listOf(
                "wohngeld", "жилищное пособие", "housing benefit"
            ),
            "benefits.kindergeld" to listOf("kindergeld"),
            "benefits.kinderzuschlag" to listOf("kinderzuschlag"),
            "care.pflegegrad" to listOf(
                "pflegegrad", "степень потребности в уходе"
            ),
            "pension.insurance_history" to listOf(
                "versicherungsverlauf", "пенсионный стаж"
            )
        )

        /**
         * "Lost my job!" becomes "lost my job". A curly apostrophe also counts as punctuation, so
         * each emergency term is normalized the same way before it is compared.
         */
        private fun normal(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFKC)
            .replace("[\\p{P}\\s]+".toRegex(), " ")
            .trim()

        fun postcode(value: String): String? {
            // Any Unicode digit is mapped to its ASCII form.
            val normalized = value.trim().map { character ->
                character.digitToIntOrNull()?.digitToChar() ?: character
            }.joinToString("")
            // After trimming, exactly five ASCII digits must remain. "12345" passes, while "1234"
            // and "1234a" give null.
            return normalized.takeIf {
                it.length == 5 && it.all { character ->
                    character in '0'..'9'
                }
            }
        }

        /**
         * getJSONObject throws when "situations" or "aliases" is missing, so a malformed catalog
         * fails here, at construction.
         */
        fun load(context: Context) = NativeCatalog(
            readAsset(context, "unified-catalog.json"),
            readAsset(context, "unified-copy.json")
        )
    }
}
