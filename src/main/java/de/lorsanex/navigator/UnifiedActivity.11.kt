/*
 * Draws the app's home screen from a catalog, a language code, a selected place and two display
 * flags. All state comes in as parameters, and every tap is reported back through callbacks;
 * `open` receives a module id, a topic id or "tasks". The TV flag from `LocalNativeTv` and the
 * `large` flag together choose widths, font sizes, spacing, grid columns and whether the location
 * block sits beside the assistant or above it. From top to bottom, the screen shows a header row,
 * the location block, the assistant, a module grid, an optional resume row and a topics card.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp

@Composable
private fun NativeHome(
    catalog: NativeCatalog,
    lang: String,
    place: NativePlace,
    large: Boolean,
    hasTask: Boolean,
    open: (String) -> Unit,
    openLanguage: () -> Unit,
    openPlace: () -> Unit,
    toggleLarge: () -> Unit,
) {
    // `tv` comes from the composition local rather than a parameter, so the same call site lays
    // out differently on TV.
    val tv = LocalNativeTv.current
    // Keyed on `lang`, so the lookup lambda is rebuilt only when the language changes and each
    // `t(key)` reads text for the current language.
    val t = remember(lang) { { key: String -> NativeUi.text(key, lang) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The width is capped at 1110dp on TV and 620dp elsewhere, then fills up to that cap. The
        // scroll modifier comes before padding, so the padding scrolls with the content.
        Column(
            Modifier.widthIn(max = if (tv) 1110.dp else 620.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = if (tv) 26.dp else 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (tv) 9.dp else 14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Weight 1 gives the brand all leftover width, which pushes the two pills to the
                // end of the row.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(NativeUi.icon("brand"), null, Modifier.size(20.dp), tint = NativeUi.brand)
                    // In large mode this label drops to 14sp from 19sp, and single-line settings
                    // stop it from wrapping.
                    Text("LorsaNex", color = NativeUi.brand, fontSize = if (large) 14.sp else 19.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                }
                // The toggle's fill reflects the current state: mint when `large` is on, the plain
                // surface color when it is off.
                NativePill(
                    "A×2",
                    containerColor = if (large) NativeUi.mint else NativeUi.surface,
                    onClick = toggleLarge,
                )
                // Falls back to the raw language code when the catalog returns null for it.
                val languageName = catalog.language(lang)?.getString("name") ?: lang
                NativePill(languageName, icon = "globe", onClick = openLanguage)
            }

            // Kept as a composable lambda so the same block can go inside the TV side column or
            // straight into the outer column.
            val locationHeading: @Composable () -> Unit = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // On TV the height cap is the available height minus 44dp, but never less
                        // than 136dp. With 200dp available the cap is 156dp; with 150dp it stays
                        // 136dp. Off TV the cap is a fixed 148dp, the same height as the place
                        // tile beside it.
                        Column(Modifier.heightIn(max = if (tv) max(136.dp, maxHeight - 44.dp) else 148.dp).clip(RoundedCornerShape(6.dp)).background(NativeUi.yellow).padding(if (tv) 13.dp else 15.dp), verticalArrangement = Arrangement.spacedBy(if (tv) 8.dp else 11.dp)) {
                            // Off TV the audience text breaks at its first space, so "A B C" shows
                            // as "A" over "B C". TV keeps it on one ellipsized line.
                            Text(
                                if (tv) NativeUi.audience else "${NativeUi.audience.substringBefore(" ")}\n${NativeUi.audience.substringAfter(" ")}",
                                color = NativeUi.ink,
                                maxLines = if (tv) 1 else Int.MAX_VALUE,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = if (tv) 19.sp else 28.sp,
                                lineHeight = if (tv) 24.sp else 29.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            if (!tv) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("+", color = NativeUi.ink.copy(.62f), fontSize = 29.sp, fontWeight = FontWeight.Bold)
                                Icon(NativeUi.icon("expand"), null, Modifier.size(25.dp).clip(CircleShape).background(NativeUi.ink).padding(5.dp), tint = NativeUi.yellow)
                            }
                        }
                    }
                    // `requiredSize` forces 124×148dp regardless of the row's constraints. This
                    // tile exists only off TV, so on TV the place row below is the only way to
                    // open the place picker.
                    if (!tv) Surface(
                        modifier = Modifier.requiredSize(124.dp, 148.dp).clip(RoundedCornerShape(6.dp)).background(NativeUi.berry).testTag("unified.place"),
                        onClick = openPlace,
                        shape = RoundedCornerShape(6.dp),
                        color = androidx.compose.ui.graphics.Color.Transparent,
                        contentColor = NativeUi.ink,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border = null,
                    ) { Icon(NativeUi.icon("location"), null, Modifier.size(35.dp), tint = NativeUi.ink) }
                }
                Text(
                    t("next"),
                    maxLines = if (tv) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = if (tv) 20.sp else 28.sp,
                    lineHeight = if (tv) 24.sp else 29.sp,
                    fontWeight = FontWeight.Bold,
                )
                Surface(onClick = openPlace, modifier = Modifier.fillMaxWidth().testTag("unified.place"), shape = RoundedCornerShape(6.dp), color = NativeUi.berry, contentColor = NativeUi.ink) {
                    // The 36dp minimum keeps the row at that height even when the label fits on
                    // one short line.
                    Row(Modifier.fillMaxWidth().heightIn(min = 36.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("▦", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Label and timezone are joined with a middle dot and may wrap to two
                        // lines before ellipsizing.
                        Text("${place.label} · ${place.timezone}", modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold)
                        Icon(NativeUi.icon("location"), null, Modifier.size(18.dp), tint = NativeUi.ink)
                    }
                }
            }

            // The side-by-side layout is used only on TV with large mode off. Weights of .85 and
            // 1.15 split the width 42.5% to 57.5%. Every other case stacks the location block and
            // the assistant.
            if (tv && !large) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(.85f), verticalArrangement = Arrangement.spacedBy(8.dp)) { locationHeading() }
                Box(Modifier.weight(1.15f)) { NativeAssistant(catalog, lang, place, large, open) }
            } else {
                locationHeading()
                NativeAssistant(catalog, lang, place, large, open)
            }

            Text(t("sections"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Large mode takes precedence over TV, giving 1 column; otherwise TV gets 3 and other
            // devices 2.
            val columns = if (large) 1 else if (tv) 3 else 2
            // `chunked` cuts the modules into grid rows; for example, 7 modules in 3 columns
            // become rows of 3, 3 and 1.
            catalog.modules.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { module -> val id = module.getString("id"); ModuleTile(module, lang, Modifier.weight(1f).testTag("unified.module.$id")) { open(id) } }
                    // A short final row gets weighted spacers so its tiles keep full-row width. In
                    // the 7-module example, the last row gets 2 spacers.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (hasTask) NativeRow(t("resume"), "tasks") { open("tasks") }
            // Each topic's title is looked up for `lang`, and its `id` is passed to `open` on tap.
            NativeCard { Text(t("topics"), fontSize = 20.sp, fontWeight = FontWeight.SemiBold); catalog.topics.forEach { topic -> val id = topic.getString("id"); NativeRow(topic.phrase("title", lang), topic.optString("icon")) { open(id) } } }
            // Adds 10dp at the bottom on top of the column's normal item spacing.
            Spacer(Modifier.height(10.dp))
        }
    }
}
