/*
 * Helpers for catalog code: reading optional JSON strings, localized phrases, the objects and
 * strings of JSON arrays and text assets, and deciding whether a node's directory action should
 * come first.
 */
package de.lorsanex.navigator

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys, JSON null and blank strings all give null.
 */
internal fun JSONObject.stringOrNull(key: String) = if (!has(key) || isNull(key)) null
else optString(key).takeIf { it.isNotBlank() }

internal fun GuidedNode.prefersDirectoryPrimary(
    office: GuidedOffice?,
    usesLocalAction: Boolean
) = if (usesLocalAction) localActionUrl?.startsWith("tel:") == true
else actionUrl == office?.finderUrl || actionUrl == "tel:115" || scope == "local"

/**
 * A localized field is an object of language codes to text. A missing or blank language falls
 * back to German; a missing field gives the empty string.
 */
internal fun JSONObject.phrase(key: String, lang: String): String {
    val field = optJSONObject(key) ?: return ""
    return field.optString(lang).ifBlank { field.optString("de") }
}

// The JVM name keeps this form apart from the extension, which compiles to the same signature.
@JvmName("phraseOf")
internal fun phrase(obj: JSONObject, key: String, lang: String) = obj.phrase(key, lang)

/**
 * Keeps the JSON objects of an array and skips other entries; a null array gives an empty list.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("objectsOf")
internal fun objects(array: JSONArray?) = array.objects()

/**
 * The entries of an array as strings; a null array gives an empty list.
 */
internal fun JSONArray?.values(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

@JvmName("valuesOf")
internal fun values(array: JSONArray?) = array.values()

internal fun readAsset(context: Context, name: String): String =
    context.assets.open(name).bufferedReader().use { it.readText() }
