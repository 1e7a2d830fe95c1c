/*
 * Shows a rounded mint panel where the user types or dictates a destination question, starts a
 * search and then picks one of the routes it offers. Typed text, dictated text and the TV dialog
 * all write the same input state and call the same search function. That call receives the
 * pending, feedback and options holders, so what it writes into them appears here. While pending
 * is true the search and voice pills are disabled, and choosing a listed route hands its full
 * route string to open.
 */
package de.lorsanex.navigator

import android.app.Activity
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only input and editor use rememberSaveable and survive recreation, while pending, feedback and
 * options use plain remember and start empty again after a configuration change.
 */
@Composable
private fun NativeAssistant(catalog: NativeCatalog, lang: String, place: NativePlace, large: Boolean, open: (String) -> Unit) {
    var input by rememberSaveable { mutableStateOf("") }
    // These are passed to search and voice as MutableState objects rather than plain values, so
    // those calls can write them and trigger recomposition of this panel.
    val pending = remember { mutableStateOf(false) }; val feedback = remember { mutableStateOf("") }
    val options = remember { mutableStateOf<List<String>>(emptyList()) }
    var editor by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val tv = LocalNativeTv.current
    // Keyed on lang, so the lookup lambda is rebuilt only when the language changes and every
    // label re-resolves through NativeUi.text.
    val t = remember(lang) { { key: String -> NativeUi.text(key, lang) } }
    val dictation = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used, capped at 500 characters like typed
            // input; for example, results ["to the station", "two the station"] set input to "to
            // the station".
            val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty().take(500)
            // A blank or missing result still replaces the typed input, but only non-blank text
            // starts a search.
            input = text; if (input.isNotBlank()) search(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input)
        }
    }
    // One field definition serves both the stacked and the single-row layouts, and edits beyond
    // 500 characters are cut off. The Ascii keyboard has autocorrect and capitalization turned
    // off.
    val field: @Composable (Modifier) -> Unit = { modifier -> OutlinedTextField(input, { input = it.take(500) }, modifier, singleLine = true,
        label = { Text(t("whereTo"), fontSize = 14.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); search(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) }),
        colors = TextFieldDefaults.colors(focusedContainerColor = NativeUi.surface, unfocusedContainerColor = NativeUi.surface)) }
    // The button and the keyboard's search action both hide the keyboard first and then search
    // with the current input.
    val send: @Composable () -> Unit = { NativePill(t("search"), enabled = !pending.value) { keyboard?.hide(); search(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) } }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(17.dp)).background(NativeUi.mint).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // TV: Eingabe über den Dialog; groß: Feld und Knopf untereinander; sonst beides in einer Zeile.
        if (tv) NativePill(t("typeQuestion"), Modifier.fillMaxWidth(), flag = "doc", enabled = !pending.value) { editor = true }
        else if (large) { field(Modifier.fillMaxWidth()); send() } else Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(NativeUi.surface).padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            field(Modifier.weight(1f)); send()
        }
        // The voice pill stays full width with a minimum height of 50 dp in every layout, and the
        // dictation result arrives through the launcher callback above.
        NativePill(t("voice"), Modifier.fillMaxWidth().heightIn(min = 50.dp), flag = "mic", enabled = !pending.value,
            background = NativeUi.brand, foreground = NativeUi.surface) { voice(catalog, lang, t, dictation, feedback) }
        if (feedback.value.isNotBlank()) Text(feedback.value, Modifier.padding(5.dp), fontSize = 14.sp)
        if (options.value.isNotEmpty()) { Text(t("chooseRoute"), Modifier.padding(4.dp), fontWeight = FontWeight.SemiBold)
            // Each route's last path segment is the catalog id; "x/y/k7" gives "k7", and a route
            // without a slash is used whole. The lookup tries module, then topic, category and
            // situation, and falls back to the emergency label when none of them match.
            options.value.forEach { route -> val id = route.substringAfterLast('/')
                NativeRow((catalog.module(id) ?: catalog.topic(id) ?: catalog.category(id) ?: catalog.situation(id))?.let { phrase(it, "title", lang) } ?: t("emergency"), id, { open(route) }) }
        }
    }
    // Every way out of the dialog sets editor to false, and searching from it runs the same steps
    // as the inline field with the same 500-character cap.
    if (editor) AlertDialog(onDismissRequest = { editor = false }, title = {
        Text(
            t("whereTo"), fontSize = 32.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
    }, text = { OutlinedTextField(input, { input = it.take(500) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(t("whereTo"), fontSize = 14.sp) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { editor = false; keyboard?.hide(); search(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) })) },
        confirmButton = { NativePill(t("search"), enabled = !pending.value) { editor = false; keyboard?.hide(); search(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) } },
        dismissButton = { NativePill(t("cancel"), enabled = true) { editor = false } })
}
