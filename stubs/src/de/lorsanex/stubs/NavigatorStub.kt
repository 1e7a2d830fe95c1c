/*
 * Stand-in for the plain navigator assistant API (api.assistant.example/navigator/v1) that
 * NavigatorHTTPS posts to: "session" issues expiring bearer tokens for an install id, "assist"
 * checks the token and the text, echoes the catalog version and picks one of the guided routes
 * from the words of the text (German, English, Spanish, French, Ukrainian, Russian, Arabic and
 * Turkish word stems), or no_match. StubServer serves these routes; its override makes 429s.
 */
package de.lorsanex.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object NavigatorStub {
    private const val host = "api.assistant.example"
    private val tokens = ConcurrentHashMap<String, Long>()
    private val stems = mapOf(
        "arrival" to listOf("angekommen", "ankunft", "anmeld", "arriv", "llegu", "llegad", "приех", "переех", "приїх", "переїх", "وصل", "geldim", "taşın"),
        "money" to listOf("geld", "bürgergeld", "money", "benefit", "dinero", "argent", "деньг", "пособи", "гроші", "виплат", "مال", "نقود", "paras", "param", "maaş"),
        "letter" to listOf("brief", "schreiben", "letter", "carta", "lettre", "courrier", "письм", "лист", "رسال", "خطاب", "mektup"),
        "help" to listOf("beratung", "advice", "consejo", "conseil", "консультац", "порад", "استشار", "danışma"),
        "urgent" to listOf("notfall", "emergency", "urgen", "срочн", "терміново", "طوارئ", "acil"),
        "other" to listOf("sonstig", "andere", "other", "otro", "autre", "другое", "інше", "آخر", "diğer"),
    )

    val routes: Map<String, StubRoute> = mapOf(
        "$host /navigator/v1/session" to ::session,
        "$host /navigator/v1/assist" to ::assist,
    )

    private fun session(request: StubRequest): StubReply {
        val installId = request.json().optString("install_id")
        if (runCatching { UUID.fromString(installId) }.isFailure) return error(400, "invalid_request")
        val token = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() / 1_000 + 900
        tokens[token] = expiresAt
        return StubReply.json(JSONObject().put("token", token).put("expires_at", expiresAt))
    }

    private fun assist(request: StubRequest): StubReply {
        val expiresAt = request.token?.let(tokens::get) ?: 0L
        if (expiresAt <= System.currentTimeMillis() / 1_000) return error(401, "session_expired")
        val body = request.json()
        val text = body.optString("text").trim()
        val version = body.optString("catalog_version")
        if (text.isEmpty() || text.length > 1_500 || version.isBlank()) return error(400, "invalid_request")
        // Each route scores the words of the text that begin with one of its stems (after the
        // Arabic article); a single best route is suggested, a tie or no hit is no_match.
        val words = Regex("\\p{L}+").findAll(text.lowercase()).map { it.value }.toList()
        val scores = stems.mapValues { (_, list) -> words.count { word -> list.any(word.removePrefix("ال")::startsWith) } }.filterValues { it > 0 }
        val best = scores.values.maxOrNull()
        val route = scores.filterValues { it == best }.keys.singleOrNull()
        return StubReply.json(
            JSONObject().put("request_id", UUID.randomUUID().toString()).put("catalog_version", version)
                .put("model_used", true).put("status", if (route != null) "suggested" else "no_match")
                .put("route_id", route ?: JSONObject.NULL),
        )
    }

    private fun error(status: Int, code: String) = StubReply.json(JSONObject().put("error", code), status)
}
