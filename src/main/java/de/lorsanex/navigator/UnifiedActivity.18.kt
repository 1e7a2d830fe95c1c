/*
 * Shows a Compose dialog that takes a digits-only postcode, searches for places on the IO
 * dispatcher, and shows loading, failure, no-match or clickable results. The input field, search
 * button and result list share the remembered state variables. Editing the code clears earlier
 * results and errors, so old matches never show against new input. Picking a place passes it to
 * onSelect, and dismissing or pressing close calls cancel.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for a postcode, looks up the matching places off the main thread and lets the user pick one.
 */
@Composable
private fun PlaceDialog(
    locations: NativeLocations,
    language: String,
    t: (String) -> String,
    onSelect: (List<NativePlace>) -> Unit,
    cancel: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    // Null means no search has finished since the last edit or start. An empty list means a search
    // ran and matched nothing, which the when block reports separately.
    var results by remember { mutableStateOf<List<NativePlace>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Starts a lookup only when none is running and the input is a valid postcode.
    fun find() {
        if (loading) return
        // Input that NativeCatalog.postcode maps to null is rejected. Its returned value is
        // otherwise unused, and the raw digits in code are what gets searched.
        NativeCatalog.postcode(code) ?: return
        loading = true
        // Clearing old results and errors here makes the dialog show the loading text instead of
        // stale matches while the new search runs.
        results = null
        error = false
        scope.launch {
            try {
                results = withContext(Dispatchers.IO) { locations.search(code) }
            } catch (e: CancellationException) {
                // Rethrowing lets the scope cancel the job when the dialog leaves composition,
                // instead of the cancellation being shown as a download failure.
                throw e
            } catch (_: Exception) {
                error = true
            } finally {
                // Runs on success, failure and cancellation alike, so the button is always
                // re-enabled afterwards.
                loading = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = cancel,
        title = { Text(t("city")) },
        text = {
            Column {
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it.filter(Char::isDigit)
                        results = null
                        error = false
                    },
                    label = { Text(t("postcode")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                )
                // Mirrors the guards in find, so a tap on an enabled button always starts a
                // search.
                Button(onClick = { find() }, enabled = !loading && NativeCatalog.postcode(code) != null) {
                    if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(t("search"))
                }
                when {
                    // Branch order sets priority: loading beats error, and error beats results.
                    // When results is null and there is no error, nothing is shown.
                    loading -> Text(t("downloading"))
                    error -> Text(t("download_failed"))
                    results?.isEmpty() == true -> Text(t("no_matching_cities"))
                    // Each match becomes a tappable row built from the city_result message, and a
                    // tap passes that one place wrapped in a single-item list.
                    results?.isNotEmpty() == true -> results!!.forEach { city ->
                        Text(
                            message(
                                language,
                                "city_result",
                                "name" to city.name,
                                "region" to city.region,
                            ),
                            Modifier.clickable { onSelect(listOf(city)) }.padding(vertical = 8.dp),
                        )
                    }
                    else -> {}
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = cancel) { Text(t("close")) }
        },
    )
}
