/*
 * Immutable record holding a document's id, title, detail and missing text.
 */
package de.lorsanex.navigator

data class GuidedDocument(
    val id: String,
    val title: String,
    val detail: String,
    val missing: String
)
