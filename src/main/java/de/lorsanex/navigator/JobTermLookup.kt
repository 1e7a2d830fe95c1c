/*
 * Finds job occupations for a search term: it posts the alias or the raw term, and for es or fr
 * with no alias and no hits, it retries once with a translation.
 */
package de.lorsanex.navigator

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun jobTermLookup(copy: DirectoryCopy, term: String, lang: String): List<JSONObject> {
    val initial = copy.occupationAlias(term, lang) ?: term
    val direct = lookupJobOccupations(lang, initial)
    if (direct.isNotEmpty() || lang !in setOf("es", "fr") || initial != term) return direct
    // No direct match: retry with the term translated to German.
    val translated = try {
        NativeTranslation.translate(term, "de", lang).trim().take(100)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ""
    }
    if (translated.length < 2 || translated.equals(term, ignoreCase = true)) return direct
    return lookupJobOccupations(lang, translated)
}

private suspend fun lookupJobOccupations(lang: String, query: String): List<JSONObject> {
    val value = SecureServices.post(
        "job/occupations",
        directoryArguments("q" to query, "lang" to lang)
    )
    // Only entries with a non-blank kldb_code are kept.
    return (value as? JSONArray).directoryObjects().filter { it.directoryValue("kldb_code").isNotBlank() }
}
