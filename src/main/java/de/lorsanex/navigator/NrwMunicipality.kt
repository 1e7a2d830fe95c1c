/*
 * Holds one municipality record with its postcodes, alias names and administration ID.
 */
package de.lorsanex.navigator

data class NrwMunicipality(
    val ags: String,
    val name: String,
    val postcodes: List<String>,
    val aliases: List<String>,
    val administrationID: String,
)
