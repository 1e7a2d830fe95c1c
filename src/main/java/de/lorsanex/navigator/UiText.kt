/*
 * Translates UI strings keyed by their source text: parse reads a JSON object of per-language
 * translations, and invoke looks up the chosen language and fills numbered placeholders.
 */
package de.lorsanex.navigator

import android.content.Context
import org.json.JSONObject

class UiText(
    val language: String,
    private val strings: Map<String, Map<String, String>>,
) {
    /**
     * Unknown source text is returned unchanged; invoke("%1 of %2", 3, 5) gives "3 of 5", and a
     * placeholder past the last value stays literal.
     */
    operator fun invoke(source: String, vararg values: Any): String =
        (strings[source]?.get(language) ?: source).replace(Regex("%([1-9][0-9]*)")) { match ->
            val value = values.getOrNull(match.groupValues[1].toInt() - 1)?.toString() ?: return@replace match.value
            // Latin or pure ASCII values are wrapped in left-to-right isolates inside Arabic text
            if (language == "ar" && (value.any { it in 'A'..'Z' || it in 'a'..'z' } || value.all { it.code < 128 })) "\u2066$value\u2069" else value
        }

    companion object {
        val languages = setOf("ru", "de", "uk", "ar", "tr", "en")

        fun load(context: Context, language: String): UiText =
            parse(context.assets.open("guided-ui-translations.json").bufferedReader().use { it.readText() }, language)

        fun parse(text: String, language: String): UiText {
            val document = JSONObject(text)
            val strings = buildMap {
                for (source in document.keys()) {
                    val translations = document.getJSONObject(source)
                    // Each entry needs all six languages, else getString throws.
                    put(source, languages.associateWith(translations::getString))
                }
            }
            // Unsupported languages fall back to "ru".
            return UiText(language.takeIf { it in languages } ?: "ru", strings)
        }
    }
}
