/*
 * Holds one selectable option whose next id names the catalog node it leads to.
 */
package de.lorsanex.navigator

data class GuidedChoice(
    val id: String,
    val title: String,
    val subtitle: String?,
    val next: String
)
