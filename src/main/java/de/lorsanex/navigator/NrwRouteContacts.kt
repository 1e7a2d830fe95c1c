/*
 * Pairs a municipality with its organizations and an administration-fallback flag.
 */
package de.lorsanex.navigator

public data class NrwRouteContacts(
    val municipality: NrwMunicipality,
    val organizations: List<NrwOrganization>,
    val administrationFallback: Boolean,
)
