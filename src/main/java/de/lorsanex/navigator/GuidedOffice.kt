/*
 * Immutable office record with five required strings and four nullable ones.
 */
package de.lorsanex.navigator

data class GuidedOffice(
    val id: String,
    val name: String,
    val url: String,
    val finderUrl: String,
    val verifiedAt: String,
    val address: String?,
    val phone: String?,
    val territoryArs: String?,
    val note: String?
)
