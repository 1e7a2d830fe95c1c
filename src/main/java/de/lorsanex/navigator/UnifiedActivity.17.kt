/*
 * Two Compose dialogs used for settings changes: one lists the languages from a NativeCatalog, and
 * the other looks up places by a typed postal code through NativeLocations. Both get every visible
 * string from NativeUi.text for the current lang. Both dismiss only through cancel. A selection is
 * reported through choose, and what happens next is up to the caller.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun LanguageDialog(lang: String, catalog: NativeCatalog, cancel: () -> Unit, choose: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { TextButton(onClick = cancel) { Text(NativeUi.text("close", lang)) } },
        title = { Text(NativeUi.text("language", lang)) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Each catalog entry must supply both "code" and "name". The row shows the name,
                // but only the code is passed to choose.
                for (item in catalog.languages) {
                    val code = item.getString("code")
                    val name = item.getString("name")
                    NativeRow(name, "globe") { choose(code) }
                }
            }
        }
    )
}

@Composable
private fun PlaceDialog(locations: NativeLocations, lang: String, current: NativePlace?, cancel: () -> Unit, choose: (NativePlace) -> Unit) {
    // The typed code is kept with rememberSaveable so it survives recreation, and it starts from
    // the current place's plz, or empty when there is none. The other state is plain remember and
    // resets. A results value of null means no search has finished yet, which is different from an
    // empty list meaning the search found nothing.
    var code by rememberSaveable { mutableStateOf(current?.plz ?: "") }
    var results by remember { mutableStateOf<List<NativePlace>?>(null) }
    var error by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val t: (String) -> String = { NativeUi.text(it, lang) }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { TextButton(onClick = cancel) { Text(t("cancel")) } },
        title = { Text(t("changePlace")) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    t("plzPrompt"),
                    color = Color(0xFF667085),
                    style = MaterialTheme.typography.labelSmall
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    TextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit); error = false },
                        singleLine = true,
                        placeholder = { Text(t("placeholder")) },
                        isError = error,
                        modifier = Modifier.weight(1f)
                    )
                    RoundIconButton(icon = "search", desc = t("search")) {
                        // The search runs in the composition's coroutine scope, so it is cancelled
                        // if the dialog leaves composition. Whatever text is in the field is
                        // searched as it stands, even when it is empty.
                        scope.launch {
                            loading = true
                            error = false
                            try {
                                results = locations.search(code)
                            } catch (e: Exception) {
                                // On a failed lookup, results keeps its previous value, so earlier
                                // matches stay visible beneath the error message.
                                error = true
                            }
                            // Because this runs after the try/catch, the loading text is cleared
                            // after both success and failure.
                            loading = false
                        }
                    }
                }
                if (loading) Text(t("loading"))
                if (error) Text(t("lookupFailed"), color = Color.Red)
                // When results is null nothing is shown here. An empty list shows the no-places
                // message instead of an empty card.
                results?.let { matches ->
                    if (matches.isEmpty()) {
                        Text(t("noPlacesFound"))
                    } else {
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column {
                                for (place in matches) NativeRow(place.name, "pin") { choose(place) }
                            }
                        }
                    }
                }
            }
        }
    )
}
