/*
 * Holds one organization's contact and coverage record, and derives from its address fields a
 * display address and a directions link.
 */
package de.lorsanex.navigator

public data class NrwOrganization(
    val id: String,
    val name: String,
    val category: String,
    val address: String,
    val postalCode: String,
    val city: String,
    val municipalityAGS: String?,
    val phones: List<String>,
    val emails: List<String>,
    val websites: List<String>,
    val sourceURLs: List<String>,
    val verifiedAt: String?,
    val coverageAGSVerified: List<String>,
    val coverageSourceURLs: List<String>,
    val note: String? = null,
) {
    val fullAddress: String
        get() {
            // The postcode counts as present only as a whole escaped token, so 12345 is not found
            // inside 123456; a blank postcode or city counts as present, and the city is compared
            // after NrwDirectory.normalize on both sides.
            val hasPostcode = postalCode.isBlank() || Regex("\\b${Regex.escape(postalCode)}\\b").containsMatchIn(address)
            val hasCity = city.isBlank() || NrwDirectory.normalize(address).contains(NrwDirectory.normalize(city))
            return if (address.isNotBlank() && hasPostcode && hasCity) {
                address
            } else {
                // Fallback: for address "Hauptstr. 1", postcode 12345 and city "X", this gives
                // "Hauptstr. 1\n12345 X", with blank parts dropped.
                listOf(address, listOf(postalCode, city).filter(String::isNotBlank).joinToString(" "))
                    .filter(String::isNotBlank)
                    .joinToString("\n")
            }
        }
    /**
     * Null unless both address and city are set.
     */
    val directionsURL: String?
        get() = if (address.isBlank() || city.isBlank()) null else NrwDirectory.directionsURL(fullAddress)
}
