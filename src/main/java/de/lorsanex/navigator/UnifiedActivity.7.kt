/*
 * Draws the settings, emergency and family sections from state the caller owns and shares with
 * them. None of them navigates or shows a dialog itself. A tap only writes a value: a dialog key
 * into dialog, a route through openRoute into routes, or a page address through openUrl into
 * webUrl. The large text switch is the one control that also saves what it changes.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Settings rows: language, place, family, large text toggle, emergency and the legal pages.
@Composable
private fun ColumnScope.SettingsContent(
    title: (String) -> String,
    dialog: MutableState<String>,
    catalog: NativeCatalog,
    routes: MutableState<ArrayList<String>>,
    webUrl: MutableState<String>,
    language: MutableState<String>,
    place: MutableState<NativePlace?>,
    large: MutableState<Boolean>,
    preferences: SharedPreferences,
) {
    // The subtitle is null when the catalog has no entry for the current language code.
    NativeRow(title("language"), "globe", { dialog.value = "language" }, catalog.language(language.value)?.optString("name"))
    // With no place chosen, the title falls back to the localised "city" label and the subtitle is
    // null.
    NativeRow(place.value?.municipality ?: title("city"), "pin", { dialog.value = "place" }, place.value?.plz)
    NativeRow(title("family"), "users", { openRoute(routes, "family") })
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take the free width, so the switch sits at the end of the row.
        Text(title("largeText"), Modifier.weight(1f))
        Switch(large.value, {
            // The state is set first so the switch and text size update at once; apply() saves in
            // the background.
            large.value = it
            // The choice is kept across launches.
            preferences.edit().putBoolean("unified_large_text", it).apply()
        })
    }
    NativeRow(title("emergency"), "phone", { openRoute(routes, "emergency") }, color = NativeUi.danger)
    NativeCard { Text(title("phonePrivacy")) }
    // The legal pages go to webUrl rather than onto the route stack.
    NativeRow(title("privacy"), "page", { openUrl(webUrl, "https://app.example/datenschutz/") })
    NativeRow(title("legal"), "page", { openUrl(webUrl, "https://app.example/impressum/") })
}

// Emergency section; links inside it open further routes.
@Composable
private fun EmergencySection(
    catalog: NativeCatalog,
    routes: MutableState<ArrayList<String>>,
    language: MutableState<String>,
) {
    // Reading language.value here makes the section redraw when the language changes.
    EmergencyBody(catalog, language.value) { openRoute(routes, it) }
}

// Family section; its language and place buttons open the matching dialogs.
@Composable
private fun FamilySection(
    dialog: MutableState<String>,
    language: MutableState<String>,
    place: MutableState<NativePlace?>,
) {
    // The two buttons reuse the same dialog keys as the settings rows, so they open the same
    // dialogs.
    NativeFamily(language.value, place.value, { dialog.value = "language" }, { dialog.value = "place" })
}
