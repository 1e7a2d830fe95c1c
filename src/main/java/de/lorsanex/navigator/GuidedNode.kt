/*
 * Immutable value grouping a node's text with lists of GuidedChoice and GuidedDocument entries,
 * source strings, and optional nullable fields.
 */
package de.lorsanex.navigator

/**
 * Data class equality compares every field, including all three lists element by element.
 */
data class GuidedNode(
    val id: String,
    val title: String,
    val body: String,
    val kind: String,
    val symbol: String,
    val choices: List<GuidedChoice>,
    val documents: List<GuidedDocument>,
    val sources: List<String>,
    val scope: String,
    val officeId: String?,
    val actionTitle: String?,
    val actionUrl: String?,
    val secondaryTitle: String?,
    val secondaryUrl: String?,
    val next: String?,
    val germanPhrase: String?,
    val warning: String?,
    val afterward: String?,
    val localActionTitle: String?,
    val localActionUrl: String?,
    val localActionArs: String?
)
