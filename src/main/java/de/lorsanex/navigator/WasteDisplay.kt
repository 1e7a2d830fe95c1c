/*
 * Data class holding one entry's display values, compared and copied field by field.
 */
package de.lorsanex.navigator

import androidx.compose.ui.graphics.Color

data class WasteDisplay(
    val key: String,
    val color: Color,
    val colorKey: String?,
    val reason: String
)
