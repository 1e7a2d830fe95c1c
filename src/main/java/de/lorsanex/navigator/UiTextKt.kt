/*
 * Default UiText without translations, so lookups return source text.
 */
@file:JvmName("UiTextKt")

package de.lorsanex.navigator

import androidx.compose.runtime.staticCompositionLocalOf

val LocalUiText = staticCompositionLocalOf { UiText("ru", emptyMap()) }
