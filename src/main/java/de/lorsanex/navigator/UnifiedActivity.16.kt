/*
 * Provides two Compose building blocks: a compact single-line input and a language picker dialog.
 * NativeField leaves its text with the caller, keeps only its own focus flag in remembered state,
 * and reads LocalNativeTv to decide the border and minimum height. LanguageDialog draws all labels
 * and language names from a NativeCatalog and falls back to English literals when a text key is
 * missing. It lists SUPPORTED_LANGS and, only when the catalog has no languageOrder, a second
 * group of other codes. It holds no selection of its own: a row tap calls choose, and Close or
 * dismissal calls cancel.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text is hoisted: the field shows whatever value it is given and reports each edit through
 * change, so it stays unchanged unless the caller writes the new string back. numeric only picks
 * the number keyboard and does not filter characters. submit runs when the IME Search action
 * fires.
 */
@Composable
fun NativeField(
    value: String,
    change: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
    submit: () -> Unit = {},
) {
    // Single-line text field with a placeholder label; on TV a brand-coloured
    // border marks the focused field.
    var focused by remember { mutableStateOf(false) }
    // On TV the field also gets a taller minimum height, 54dp instead of 44dp.
    val tv = LocalNativeTv.current
    // The border width is 3dp only when the field is focused on TV; in every other case it is 0dp,
    // so a focused field on a phone draws no outline.
    BasicTextField(
        value = value,
        onValueChange = change,
        singleLine = true,
        textStyle = TextStyle(color = NativeUi.ink, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { submit() }),
        cursorBrush = SolidColor(NativeUi.brand),
        modifier = modifier
            .tvFieldNavigation()
            .onFocusChanged { focused = it.isFocused }
            .border(
                if (focused && tv) 3.dp else 0.dp,
                NativeUi.brand,
                RoundedCornerShape(9.dp),
            )
            .heightIn(min = if (tv) 54.dp else 44.dp),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 43.dp)
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // isBlank also treats whitespace-only text as empty, so "   " still shows the
                // label. The label is drawn first, so inner() paints the text and cursor on top of
                // it.
                if (value.isBlank()) Text(label, color = NativeUi.muted, fontSize = 15.sp, maxLines = 1)
                inner()
            }
        },
    )
}

/**
 * lang is the currently active code and is compared by exact string equality to mark the selected
 * row.
 */
@Composable
private fun LanguageDialog(catalog: NativeCatalog, lang: String, cancel: () -> Unit, choose: (String) -> Unit) {
    // Arabic is laid out right-to-left regardless of the system locale.
    val direction = if (lang == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    // The provider wraps the whole AlertDialog, so the title, the Close button and every row
    // mirror together. Only the exact code "ar" switches direction; "ar-EG" would stay
    // left-to-right.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(cancel) {
                // When the key is missing from catalog.text, the English literal is shown instead;
                // the same fallback pattern applies to the title.
                Text(catalog.text["settings.close"] ?: "Close", color = NativeUi.brandDark)
            }
        },
        title = { Text(catalog.text["settings.language.label"] ?: "Language") },
        text = {
            val scroll = rememberScrollState()
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Rows follow the order of SUPPORTED_LANGS. The current language gets the tint
                // background, brandDark colour and bold weight.
                for (option in SUPPORTED_LANGS) {
                    val selected = option == lang
                    val nativeName = catalog.languageNames[option]
                    // This code gets a fixed English label instead of its raw code.
                    val americanAnglican = option == "en-US-AE"
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { choose(option) }
                            .background(if (selected) NativeUi.tint else NativeUi.card)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label is the native name plus a space, followed by the code. For
                        // "de" with the name "Deutsch" it reads "Deutsch de". Without a name it
                        // reads just "de". For "en-US-AE" the suffix is "English (en-US-AE)".
                        Text(
                            (nativeName?.let { "$it " } ?: "") + if (americanAnglican) "English (en-US-AE)" else option,
                            color = if (selected) NativeUi.brandDark else NativeUi.ink,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 14.sp,
                        )
                    }
                }
                // The extra section appears only when the catalog supplies no languageOrder.
                if (catalog.languageOrder == null) {
                    // Catalogs not in SUPPORTED_LANGS are listed under a
                    // "Contribute a translation" heading: en/ar/de/es/fr first,
                    // then the rest by native name. They stay selectable.
                    val unshipped = catalog.languageNames.keys
                        .filter { it != "en" && it !in SUPPORTED_LANGS }
                        .sortedWith(compareBy<String> { it !in setOf("en", "ar", "de", "es", "fr") }
                            .thenBy { catalog.languageNames[it] ?: it })
                    // When every named code is shipped or is "en", the whole section, including
                    // its heading, is omitted.
                    if (unshipped.isNotEmpty()) {
                        Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                            Text(
                                catalog.text["settings.language.contribute.title"] ?: "Contribute a translation",
                                color = NativeUi.muted,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = 2.dp),
                            )
                            // The hint falls back to an empty string, but its Text and bottom
                            // padding are still laid out.
                            Text(
                                catalog.text["settings.language.contribute.hint"] ?: "",
                                color = NativeUi.muted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(bottom = 6.dp),
                            )
                            // Each row calls choose with its code, the same way the shipped rows
                            // do.
                            for (code in unshipped) {
                                val selected = code == lang
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { choose(code) }
                                        .background(if (selected) NativeUi.tint else NativeUi.card)
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Rows read "name (code)". A missing name leaves a leading
                                    // space, so the row reads " (code)".
                                    Text(
                                        "${catalog.languageNames[code] ?: ""} ($code)",
                                        color = if (selected) NativeUi.brandDark else NativeUi.muted,
                                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                            // The contribute-path text sits below the list and also falls back to
                            // an empty string.
                            Text(
                                catalog.text["settings.language.contribute.path"] ?: "",
                                color = NativeUi.muted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                }
            }
        },
    )
    }
}
