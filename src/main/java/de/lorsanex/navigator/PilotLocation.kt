/*
 * Resolves a city and postcode to the single ARS constant, or to null when a given value doesn't
 * match.
 */
package de.lorsanex.navigator

object PilotLocation {
    const val ARS = "053740008008"
    private val names = setOf(
        "engelskirchen",
        "энгельскирхен",
        "енгельскірхен",
    )

    fun resolveArs(city: String, postcode: String): String? {
        val normalizedCity = city.trim().lowercase()
        val normalizedPostcode = postcode.trim()
        if (normalizedCity.isEmpty() && normalizedPostcode.isEmpty()) {
            return null
        }
        // A blank field is skipped, so a blank city with postcode 51766 still yields ARS.
        if (normalizedCity.isNotEmpty() && normalizedCity !in names) {
            return null
        }
        if (normalizedPostcode.isNotEmpty() && normalizedPostcode != "51766") {
            return null
        }
        return ARS
    }
}

/**
 * Keeps only decimal digits, turns Unicode digits into ASCII, and cuts the result to five.
 */
fun normalizePostcodeInput(value: String): String =
    value.mapNotNull { Character.digit(it, 10).takeIf { digit -> digit in 0..9 }?.toString() }
        .joinToString("")
        .take(5)
