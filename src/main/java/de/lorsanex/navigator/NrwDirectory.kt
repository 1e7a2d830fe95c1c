/*
 * Loads and queries a bundled directory of municipalities and the organizations that serve them.
 * The companion reads the JSON asset, validates it into immutable lists and supplies the text
 * normalizer and the helpers that turn raw contact strings into web, phone, email and directions
 * links. Instance methods resolve a user's city and postcode to one municipality, then pick
 * organizations by category through verified coverage lists, falling back to the municipality's
 * administration record. Every lookup compares names only after running them through normalize.
 */
package de.lorsanex.navigator

import android.content.Context

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer

import org.json.JSONObject

data class NrwDirectory(
    val version: String,
    val generatedAt: String,
    val municipalities: List<NrwMunicipality>,
    val organizations: List<NrwOrganization>
) {
    /**
     * Built once at construction; parse rejects duplicate ids, so each id maps to exactly one
     * organization.
     */
    private val organizationsByID = organizations.associateBy { it.id }

    companion object {
        /**
         * A linked map keeps insertion order, so iterating it yields categories in the order
         * written here; its keys are also the only categories routeContacts accepts.
         */
        val categories = linkedMapOf(
            "citizen" to "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u0430\u0434\u0440\u0435\u0441\u0430",
            "social" to "\u0421\u043e\u0446\u0438\u0430\u043b\u044c\u043d\u0430\u044f \u043f\u043e\u043c\u043e\u0449\u044c",
            "immigration" to "\u041f\u0440\u043e\u0436\u0438\u0432\u0430\u043d\u0438\u0435 \u0438 \u043c\u0438\u0433\u0440\u0430\u0446\u0438\u044f",
            "jobcenter" to "Jobcenter",
            "employment" to "\u0420\u0430\u0431\u043e\u0442\u0430 \u0438 \u0431\u0435\u0437\u0440\u0430\u0431\u043e\u0442\u0438\u0446\u0430",
            "family" to "\u0412\u044b\u043f\u043b\u0430\u0442\u044b \u043d\u0430 \u0434\u0435\u0442\u0435\u0439",
            "housing" to "\u041e\u043f\u043b\u0430\u0442\u0430 \u0436\u0438\u043b\u044c\u044f",
            "youth" to "\u0414\u0435\u0442\u0438 \u0438 \u0441\u0435\u043c\u044c\u044f",
            "advice" to "\u041a\u043e\u043d\u0441\u0443\u043b\u044c\u0442\u0430\u0446\u0438\u044f",
            "school" to "\u0428\u043a\u043e\u043b\u0430",
            "emergencyhousing" to "\u0421\u0440\u043e\u0447\u043d\u044b\u0439 \u043d\u043e\u0447\u043b\u0435\u0433",
            "shelter" to "\u041f\u043e\u0442\u0435\u0440\u044f \u0436\u0438\u043b\u044c\u044f",
            "kita" to "\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0441\u0430\u0434",
            "administration" to "\u041c\u0443\u043d\u0438\u0446\u0438\u043f\u0430\u043b\u0438\u0442\u0435\u0442",
            "other" to "\u0414\u0440\u0443\u0433\u0438\u0435 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438"
        )

        /**
         * Any failure, whether a missing asset, malformed JSON or a failed require in parse, is
         * swallowed and returns null.
         */
        fun load(context: Context): NrwDirectory? = runCatching {
            val text = context.assets.open("nrw-directory.json").bufferedReader().use { it.readText() }
            parse(text)
        }.getOrNull()

        fun parse(text: String): NrwDirectory {
            val root = JSONObject(text)
            // Only schema version 1 is accepted; any other value throws IllegalArgumentException,
            // and a missing required key throws from org.json.
            require(root.getInt("schemaVersion") == 1)
            val municipalities = buildList {
                val array = root.getJSONArray("municipalities")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        NrwMunicipality(
                            item.getString("ags"),
                            item.getString("name"),
                            item.strings("postcodes"),
                            item.strings("aliases"),
                            item.getString("administrationID")
                        )
                    )
                }
            }
            val organizations = buildList {
                val array = root.getJSONArray("organizations")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        NrwOrganization(
                            item.getString("id"),
                            item.getString("name"),
                            item.getString("category"),
                            item.optString("address"),
                            item.optString("postalCode"),
                            item.optString("city"),
                            item.optionalString("municipalityAGS"),
                            item.strings("phones"),
                            item.strings("emails"),
                            item.strings("websites"),
                            item.strings("sourceURLs"),
                            item.optionalString("verifiedAt"),
                            item.strings("coverageAGSVerified"),
                            item.strings("coverageSourceURLs"),
                            item.optionalString("note")
                        )
                    )
                }
            }
            // Duplicate municipality keys or organization ids make the whole directory invalid
            // rather than letting a later entry shadow an earlier one.
            require(municipalities.map { it.ags }.distinct().size == municipalities.size)
            require(organizations.map { it.id }.distinct().size == organizations.size)
            return NrwDirectory(root.getString("version"), root.getString("generatedAt"), municipalities, organizations)
        }

        private fun JSONObject.strings(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            // Entries are trimmed, blanks are dropped and duplicates are removed, so [" a ", "",
            // "a"] becomes ["a"]; an absent key gives an empty list.
            return (0 until array.length()).map { array.getString(it).trim() }.filter { it.isNotBlank() }.distinct()
        }

        /**
         * Yields null when the key is absent, explicitly JSON null, or blank.
         */
        private fun JSONObject.optionalString(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

        /**
         * Decomposes accented letters and strips the combining marks, so "Köln" becomes "koln" and
         * "Straße" becomes "strasse".
         */
        internal fun normalize(value: String): String =
            Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
                .replace("ß", "ss")
                .trim()

        /**
         * Accepts only http or https URLs with a host and no user-info part; unparsable input also
         * returns null.
         */
        fun safeWebURL(value: String): String? = runCatching {
            val url = URI(value.trim())
            if (url.scheme in setOf("https", "http") && !url.host.isNullOrBlank() && url.userInfo == null) url.toString() else null
        }.getOrNull()

        fun phoneURI(value: String): String? {
            // The check runs before trimming, so any letter or unlisted symbol rejects the whole
            // value; space is in the allowed set.
            if (value.any { !it.isDigit() && it !in "+- /()." }) return null
            // For international numbers the "(0)" trunk marker is dropped before filtering: "+49
            // (0)211 123456" becomes "+49211123456", giving "tel:+49211123456".
            val cleaned = value.trim().let { if (it.startsWith("+") || it.startsWith("00")) it.replace("(0)", "") else it }
                .filter { it in '0'..'9' || it == '+' }
            return if (cleaned.matches("\\+?[0-9]{3,16}".toRegex())) "tel:$cleaned" else null
        }

        fun directionsURL(fullAddress: String): String? {
            val address = fullAddress.trim()
            if (address.isBlank()) return null
            // Newlines become spaces and the country is appended; URLEncoder form-encodes, so
            // spaces appear as "+".
            val query = (address.replace('\n', ' ') + ", Germany")
            return "https://www.google.com/maps/dir/?api=1&destination=" +
                URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        }

        fun emailURI(value: String): String? {
            val email = value.trim()
            // Only ASCII local parts and domains ending in a dot and two or more letters pass; the
            // URI constructor quotes any characters that are illegal in a URI.
            return if (email.matches("[A-Za-z0-9.!#$%&'*+/=_`{|}~-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}".toRegex()))
                URI("mailto", email, null).toASCIIString() else null
        }
    }

    fun resolveMunicipality(city: String, postcode: String): NrwMunicipality? {
        val trimmedCity = city.trim()
        // A city given as "unknown-<postcode>" means only the postcode is known
        val unknownPostcode = Regex("(?i)^unknown-([0-9]{5})$").matchEntire(trimmedCity)?.groupValues?.get(1)
        val normalizedPostcode = postcode.trim().ifBlank { unknownPostcode.orEmpty() }
        // A postcode argument that contradicts the embedded one makes the query ambiguous, so
        // nothing is resolved.
        if (unknownPostcode != null && normalizedPostcode != unknownPostcode) return null
        val normalizedCity = if (unknownPostcode == null) normalize(trimmedCity) else ""
        if (normalizedCity.isEmpty() && normalizedPostcode.isEmpty()) return null
        // Postcodes must be exactly five digits once given.
        if (normalizedPostcode.isNotEmpty() && !normalizedPostcode.matches("[0-9]{5}".toRegex())) return null

        val byName = municipalities.filter { municipality ->
            normalizedCity.isNotEmpty() && (municipality.aliases + municipality.name).any { normalize(it) == normalizedCity }
        }
        return when {
            // A name match is never widened by postcode: if the names match but none carries the
            // postcode, or several remain, the result is null.
            byName.isNotEmpty() -> byName.filter {
                normalizedPostcode.isEmpty() || it.postcodes.contains(normalizedPostcode)
            }.singleOrNull()
            // A postcode-only lookup such as "unknown-40210" succeeds only if exactly one
            // municipality lists that postcode.
            normalizedPostcode.isNotEmpty() -> municipalities.filter { it.postcodes.contains(normalizedPostcode) }.singleOrNull()
            else -> null
        }
    }

    fun searchMunicipalities(query: String): List<NrwMunicipality> {
        // An empty query yields no tokens, and all() over no tokens is true, so every municipality
        // is returned.
        val tokens = normalize(query).split(Regex("\\s+")).filter { it.isNotBlank() }
        return municipalities.filter { municipality ->
            val haystack = normalize((municipality.aliases + municipality.name + municipality.postcodes).joinToString(" "))
            // Every token must appear as a substring somewhere in aliases, name or postcodes, so
            // "dus 402" can match a municipality through two different fields.
            tokens.all(haystack::contains)
        }.sortedBy { it.name }
    }

    fun routeContacts(city: String, postcode: String, category: String): NrwRouteContacts? {
        // "other" is excluded because it has no routing target.
        if (category !in categories || category == "other") return null
        val municipality = resolveMunicipality(city, postcode) ?: return null
        val verified = organizations.filter {
            it.category == category &&
                municipality.ags in it.coverageAGSVerified &&
                it.coverageSourceURLs.isNotEmpty() &&
                it.coverageSourceURLs.all { url -> safeWebURL(url)?.startsWith("https://") == true }
        }
        // Verified matches win and are returned with false; only when none exist is a fallback
        // considered.
        if (verified.isNotEmpty()) return NrwRouteContacts(municipality, verified, false)
        if (category != "administration") return null
        val administration = organizationsByID[municipality.administrationID] ?: return null
        // The fallback uses the administration record linked from the municipality, and it is
        // returned with true only when that record really is an administration entry.
        return if (administration.category == "administration") NrwRouteContacts(municipality, listOf(administration), true) else null
    }

    fun organizationsFor(municipality: NrwMunicipality, category: String?): List<NrwOrganization> =
        organizations.filter { organization ->
            (organization.municipalityAGS == municipality.ags ||
                municipality.ags in organization.coverageAGSVerified ||
                organization.id == municipality.administrationID) &&
                (category == null || organization.category == category)
        }.sortedWith(compareBy({ it.category != "administration" }, { it.name }))
}
