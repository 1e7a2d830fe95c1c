/*
 * Reads loosely typed directory JSON and turns it into cleaned strings, lists, addresses, map
 * points and contact links for display. Missing or placeholder values become empty strings first,
 * and the list, address and contact helpers build on that. Help entries flagged as protected lose
 * their address and map point. Websites, phone numbers and emails that fail validation come back
 * null, so callers can hide them.
 */
package de.lorsanex.navigator

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

val helpCategories = listOf(
    "all", "tafel", "jobcenter", "auslaenderbehoerde", "caritas", "diakonie", "awo", "drk",
    "sozialamt", "wohngeld", "mbe", "jmd", "frauenhaus", "rathaus", "buergeramt", "aufnahmeeinrichtung"
)

/**
 * Keys map to differently spelled values, and the empty key maps to "all"; insertion order is
 * kept.
 */
val medCategories = linkedMapOf(
    "gp" to "gp", "pediatrics" to "pediatric", "dental" to "dental", "gynecology" to "gynecology",
    "ent" to "ent", "eye" to "ophthalmology", "skin" to "dermatology",
    "ortho_surgery" to "ortho_surgery", "internal" to "internal", "neuro_psych" to "neuro_psych",
    "urology" to "urology", "therapy" to "therapy", "diagnostics" to "diagnostics",
    "pharmacy" to "pharmacy", "hospital" to "hospital", "other" to "other", "" to "all"
)

val jobForms = listOf("full_time", "part_time", "minijob")

private val hiddenTags = setOf("location-hidden", "contact-only", "protected-location", "sensitive-contact-only")

private val absentText = setOf("null", "n/a", "unknown", "none")

/**
 * Non-string values and placeholder text such as "N/A" or " none " (compared case-insensitively
 * after trimming) all become "".
 */
fun JSONObject.directoryValue(key: String): String =
    (opt(key) as? String)?.trim()?.takeIf { it.lowercase(Locale.ROOT) !in absentText } ?: ""

/**
 * A null array gives an empty list, and elements that are not objects are dropped rather than
 * failing.
 */
fun JSONArray?.directoryObjects(): List<JSONObject> = this?.let { array ->
    (0 until array.length()).map { position -> array.optJSONObject(position) }.filterNotNull()
}.orEmpty()

fun JSONObject.directoryObjects(key: String): List<JSONObject> = optJSONArray(key).directoryObjects()

// Accepts either a JSON array of strings or a single comma/semicolon separated string.
fun JSONObject.directoryStrings(key: String): List<String> {
    // When the key holds no array, the string "a; b,,c" yields [a, b, c]. In the array case,
    // non-string items are skipped.
    val array = optJSONArray(key) ?: return directoryValue(key).split(',', ';').map { it.trim() }.filter { it.isNotBlank() }
    return (0 until array.length()).map { position -> array.opt(position) as? String }
        .filterNotNull()
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

/**
 * Null values are left out, so the key is absent rather than holding JSON null.
 */
fun directoryArguments(vararg values: Pair<String, Any?>): JSONObject = JSONObject().also { arguments ->
    values.forEach { (key, value) -> if (value != null) arguments.put(key, value) }
}

/**
 * NFKD splits accented letters so that removing marks turns "Müller" into "muller". Whitespace
 * runs collapse so keys compare loosely.
 */
fun directorySearchKey(value: String): String = java.text.Normalizer.normalize(value.trim(), java.text.Normalizer.Form.NFKD)
    .lowercase(Locale.ROOT).replace("\\p{M}+".toRegex(), "").replace("\\s+".toRegex(), " ")

// Entries whose location must not be shown, only their contact details.
fun JSONObject.isProtectedHelpEntry(): Boolean = directoryValue("quality").equals("sensitive_contact_only", true) ||
    directoryValue("category").equals("frauenhaus", true) ||
    directoryStrings("tags").any { it.lowercase(Locale.ROOT) in hiddenTags }

fun JSONObject.helpAddress(): String {
    if (isProtectedHelpEntry()) return ""
    val street = directoryValue("address")
    val locality = listOf(directoryValue("postal_code"), directoryValue("city")).filter { it.isNotBlank() }.joinToString(" ")
    // The street "Main 1, 10115 Berlin" already contains the locality "10115 Berlin", so it is
    // returned alone rather than repeating it.
    if (street.isNotBlank() && locality.isNotBlank() && directorySearchKey(locality) !in directorySearchKey(street)) return "$street, $locality"
    return street.ifBlank { locality }
}

internal fun JSONObject.helpPoint(title: String): DirectoryPoint? =
    if (!isProtectedHelpEntry() && directoryValue("quality") != "seed") {
        DirectoryPoint.at(optDouble("latitude"), optDouble("longitude"), title)
    } else {
        null
    }

// Only plain http(s) links on default ports; http links are upgraded to https.
fun safeDirectoryWebsite(value: String): String? {
    val candidate = value.trim().let { if (it.startsWith("www.", true)) "https://$it" else it }
    val uri = runCatching { java.net.URI(candidate) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "https" && scheme != "http") return null
    // Ports other than default, 80 or 443 are rejected, as are links with user info.
    if (uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.port !in listOf(-1, 80, 443)) return null
    // An https link that names port 80 is rejected.
    if (scheme == "https") return uri.toASCIIString().takeIf { uri.port != 80 }
    // The http link is rebuilt as https with no explicit port, so http on port 443 becomes a plain
    // https link.
    return java.net.URI("https://${uri.host}${uri.rawPath.orEmpty()}${uri.rawQuery?.let { "?$it" }.orEmpty()}${uri.rawFragment?.let { "#$it" }.orEmpty()}").toASCIIString()
}

fun directoryPhone(value: String): String? {
    val clean = value.trim()
    if (!clean.matches(Regex("""\+?[0-9 ()/.\u00a0-]{3,40}"""))) return null
    // "+49 (30) 123" passes the pattern and becomes "+4930123". At least three digits must remain.
    return clean.filter { it in '0'..'9' || it == '+' }.takeIf { text -> text.count { it.isDigit() } >= 3 }
}

fun directoryEmail(value: String): String? = value.trim()
    .takeIf { it.matches(Regex("""[A-Za-z0-9._%+\u2212-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,63}""")) }

fun directoryDistance(value: Double, lang: String): String {
    if (value.isNaN() || value.isInfinite() || value < 0.0) return ""
    // With "de", 2.345 formats as "2,3", since at most one fraction digit is kept.
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag(lang)).apply { maximumFractionDigits = 1 }
    val formatted = format.format(value)
    val unit = when (lang) {
        "ar" -> "كم"
        "uk", "ru" -> "км"
        else -> "km"
    }
    return "$formatted $unit"
}
