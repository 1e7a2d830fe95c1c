/*
 * Data class with three strings; two rules are equal when all three match.
 */
package de.lorsanex.navigator

internal data class WasteRule(
    val state: String,
    val variant: String,
    val collection: String,
)
