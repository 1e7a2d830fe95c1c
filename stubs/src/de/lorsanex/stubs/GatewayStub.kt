/*
 * Stand-in for the gateway's own services behind /secure/v1: session tokens with expiry (and
 * checkToken for the other stand-ins' sessioned routes), the navigator assist and assistant turns
 * routes, which match the text's words against the titles of the app's catalog
 * (src/main/assets/unified-catalog.json) and the urgent words of stubs/data/urgent-words.txt, and
 * a word-by-word translation from the glossary stubs/data/glossary.tsv.
 */
package de.lorsanex.stubs

import java.io.File
import java.text.Normalizer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object GatewayStub {
    private const val host = "api.service.example"
    private const val lifetimeSeconds = 900L
    private val languages = listOf("de", "es", "en", "fr", "uk", "ru", "ar")
    /** Token to (issuing host, expiry in epoch seconds). */
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()

    val routes: Map<String, StubRoute> = mapOf(
        "$host /navigator/v1/session" to ::session,
        "$host /doczen/v2/session" to ::session,
        "classify.service.example /v1/session" to ::session,
        "$host /navigator/v1/assist" to ::assist,
        "$host /app/v1/assistant/turns" to ::turns,
        "$host /translate/v1/text" to ::translate,
    )

    /** True when the request carries a live token issued by a session route of the same host. */
    fun checkToken(request: StubRequest): Boolean {
        val (issuer, expiresAt) = request.token?.let(tokens::get) ?: return false
        return issuer == request.host && expiresAt > System.currentTimeMillis() / 1_000
    }

    /** The answer for a missing, expired or foreign token. */
    fun unauthorized() = StubReply.json(JSONObject().put("error", "session_expired"), 401)

    private fun session(request: StubRequest): StubReply {
        if (request.method != "POST" || request.json().optString("install_id").isBlank()) return bad()
        val token = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() / 1_000 + lifetimeSeconds
        tokens[token] = request.host to expiresAt
        return StubReply.json(JSONObject().put("token", token).put("expires_at", expiresAt))
    }

    private fun assist(request: StubRequest): StubReply {
        if (!checkToken(request)) return unauthorized()
        val text = request.json().optString("text")
        if (text.isBlank()) return bad()
        val reply = JSONObject().put("urgencyLevel", if (urgent(text)) "emergency" else "routine")
        val ids = match(text)
        return StubReply.json(
            when (ids.size) {
                1 -> reply.put("status", "suggested").put("route_id", ids[0])
                2 -> reply.put("status", "clarify").put("clarificationNeeded", true).put("mode", "choose").put("targets", targets(ids))
                else -> reply.put("status", "no_match")
            },
        )
    }

    private fun turns(request: StubRequest): StubReply {
        val body = request.json()
        val text = body.optString("text")
        val locale = body.optString("locale")
        if (text.isBlank() || locale !in languages) return bad()
        val ids = match(text)
        return StubReply.json(
            JSONObject().put("locale", locale)
                .put("urgencyLevel", if (urgent(text)) "emergency" else "routine")
                .put("mode", when (ids.size) { 1 -> "open"; 2 -> "choose"; else -> "none" })
                .put("targets", targets(ids)),
        )
    }

    private fun translate(request: StubRequest): StubReply {
        val body = request.json()
        val texts = body.optJSONArray("texts")
        val from = languages.indexOf(body.optString("source"))
        val to = languages.indexOf(body.optString("target"))
        if (texts == null || from < 0 || to < 0) return bad()
        // Each entry of the glossary is one row of the seven languages; lookups are lowercase.
        val glossary = rows("glossary.tsv").associate { it[from].lowercase() to it[to] }
        val out = JSONArray()
        for (index in 0 until texts.length()) {
            out.put(Regex("\\p{L}+").replace(texts.getString(index)) { word ->
                val value = glossary[word.value.lowercase()] ?: return@replace word.value
                if (word.value[0].isUpperCase()) value.replaceFirstChar { it.uppercaseChar() } else value
            })
        }
        return StubReply.json(JSONObject().put("translations", out))
    }

    /**
     * The catalog ids whose title words share most of the text's words (the whole word, or a
     * common stem of five letters): the single best, the two best when they tie, or none when
     * nothing matches or more than two tie.
     */
    private fun match(text: String): List<String> {
        val stop = lines("stop-words.txt").toSet()
        val words = words(text).filter { it.length >= 4 && it !in stop }
        // A whole word counts twice, a shared stem once.
        val scores = catalogWords().mapValues { (_, titles) ->
            words.sumOf { word -> if (word in titles) 2 else if (titles.any { stem(it) == stem(word) }) 1 else 0 }
        }
            .filterValues { it > 0 }
        val best = scores.values.maxOrNull() ?: return emptyList()
        return scores.filterValues { it == best }.keys.toList().takeIf { it.size <= 2 }.orEmpty()
    }

    private fun targets(ids: List<String>) = JSONArray(ids.map { JSONObject().put("topic_id", it) })

    private fun urgent(text: String): Boolean {
        val words = " ${words(text).joinToString(" ")} "
        return lines("urgent-words.txt").any { " ${it.lowercase()} " in words }
    }

    /** Id to the words of its titles in every language: the catalog's modules, topics and situations. */
    private fun catalogWords(): Map<String, Set<String>> {
        val file = File("src/main/assets/unified-catalog.json")
        if (!file.exists()) return emptyMap()
        val catalog = JSONObject(file.readText())
        val entries = mutableListOf<JSONObject>()
        for (name in listOf("modules", "topics")) {
            catalog.optJSONArray(name)?.let { array -> (0 until array.length()).mapNotNullTo(entries) { array.optJSONObject(it) } }
        }
        catalog.optJSONObject("situations")?.let { map -> map.keys().forEach { key -> map.optJSONObject(key)?.let(entries::add) } }
        val stop = lines("stop-words.txt").toSet()
        return entries.filter { it.optString("id").isNotBlank() }.associate { entry ->
            val titles = listOf("title", "subtitle").mapNotNull(entry::optJSONObject)
            entry.getString("id") to titles.flatMap { title -> languages.flatMap { words(title.optString(it)) } }
                .filter { it.length >= 4 && it !in stop }.toSet()
        }
    }

    private fun words(text: String) = Regex("\\p{L}+").findAll(Normalizer.normalize(text.lowercase(), Normalizer.Form.NFKC))
        .map { it.value }.toCollection(LinkedHashSet())

    private fun stem(word: String) = word.take(5)

    private fun lines(name: String) = File("stubs/data/$name").takeIf { it.exists() }?.readLines(Charsets.UTF_8).orEmpty()
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    private fun rows(name: String) = lines(name).map { it.split('\t') }.filter { it.size == languages.size }

    private fun bad() = StubReply.json(JSONObject().put("error", "invalid_request"), 400)
}
