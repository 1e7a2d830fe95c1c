/*
 * Pairs a language code with the title shown for it.
 */
package de.lorsanex.navigator

data class LanguageOption(
    val code: String,
    val title: String,
)
