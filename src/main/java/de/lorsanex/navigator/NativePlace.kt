/*
 * Holds one chosen place: its postcode, name, municipality, district, coordinates and time zone,
 * and turns it into and back from the JSON kept in the "unified_place" preference.
 */
package de.lorsanex.navigator

import org.json.JSONObject

data class NativePlace(
    val plz: String,
    val municipality: String,
    val district: String,
    val lat: Double,
    val lon: Double,
    val name: String = municipality,
    val timezone: String = "Europe/Berlin"
) {
    /** Postcode and name, e.g. "51766 Engelskirchen". */
    val label: String get() = "$plz $name"

    fun toJson(): JSONObject = JSONObject()
        .put("plz", plz).put("municipality", municipality).put("district", district)
        .put("lat", lat).put("lon", lon).put("name", name).put("timezone", timezone)

    companion object {
        /**
         * A missing postcode, municipality or coordinate throws, so a damaged stored place is
         * dropped rather than restored half empty.
         */
        fun fromJson(json: JSONObject) = NativePlace(
            json.getString("plz"),
            json.getString("municipality"),
            json.optString("district"),
            json.getDouble("lat"),
            json.getDouble("lon"),
            json.optString("name").ifBlank { json.getString("municipality") },
            json.optString("timezone").ifBlank { "Europe/Berlin" }
        )
    }
}
