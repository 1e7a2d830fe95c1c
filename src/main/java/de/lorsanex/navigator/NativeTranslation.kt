/*
 * Translates texts through the "translate/text" route of SecureServices: translateAll sends the
 * texts in one request and returns the translations in the same order, translate does it for one
 * text. A reply whose count differs from the request's is rejected as invalid_response.
 */
package de.lorsanex.navigator

import org.json.JSONArray
import org.json.JSONObject

object NativeTranslation {
    suspend fun translateAll(texts: List<String>, target: String, source: String): List<String> {
        if (texts.isEmpty()) return emptyList()
        val body = JSONObject().put("texts", JSONArray(texts)).put("target", target).put("source", source)
        val values = (SecureServices.post("translate/text", body) as? JSONObject)?.optJSONArray("translations")
        if (values == null || values.length() != texts.size) throw SecureServiceException("invalid_response")
        return List(values.length()) { values.optString(it) }
    }

    suspend fun translate(text: String, target: String, source: String): String =
        translateAll(listOf(text), target, source).first()
}
