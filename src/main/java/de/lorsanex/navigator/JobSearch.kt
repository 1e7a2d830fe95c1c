/*
 * Holds the filters of one job search and turns them into the JSON argument object, built through
 * directoryArguments, that requests one page of thirty results.
 */
package de.lorsanex.navigator

import org.json.JSONArray
import org.json.JSONObject

data class JobSearch(
    val postcode: String,
    val radius: Int,
    val language: String,
    val germanLevel: String,
    val minimumLevel: Int,
    val employment: Set<String>,
    val occupation: String?,
) {
    fun arguments(cursor: String? = null): JSONObject {
        val occupations = JSONArray()
        // The occupations array stays empty when occupation is null; otherwise it holds one entry
        // with priority 0.
        occupation?.let { occupations.put(directoryArguments("kldb_code" to it, "priority" to 0)) }
        return directoryArguments(
            "postcode" to postcode,
            "radius_km" to radius,
            "language" to language,
            "min_level" to minimumLevel,
            "employment_forms" to JSONArray(employment.toList()),
            "german_level" to germanLevel,
            "occupations" to occupations,
            "size" to 30,
            "cursor" to cursor,
        )
    }
}
