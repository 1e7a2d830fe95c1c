/*
 * Composables for a typed-question assistant share one text state, an editor flag and the pending,
 * answer and options states. The editor field's submit action and the confirm button both go
 * through NativeAssistantSubmit, which ignores blank text, clears the editor flag and then calls
 * NativeAssistantSearch. The front pill calls NativeAssistantSearch directly and leaves the editor
 * flag unchanged. Cancel only clears the editor flag.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

// Closes the editor and searches for the typed question, if there is one.
private fun NativeAssistantSubmit(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = if (inputState.value.isBlank()) Unit else run {
    // Reached only for text with a non-blank character, so input like "   " returns Unit and
    // leaves the editor open.
    editor.value = false
    // The text is read at submit time, after the change handler has already applied the length
    // cap.
    NativeAssistantSearch(keyboard, catalog, language, scope, pending, answer, options, open, place, t, inputState.value)
}
@Composable
private fun NativeAssistantTitle(t: (String) -> String) =
    Text(t("typeQuestion"))
/**
 * The label and enabled state both follow pending: while it is true the pill shows "working" and
 * cannot be pressed. Otherwise it is enabled only when the text is non-blank.
 */
@Composable
private fun NativeAssistantFront(
    inputState: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativePill(
    t(if (pending.value) "working" else "find"),
    enabled = !pending.value && inputState.value.isNotBlank(),
    container = NativeUi.mint,
    onClick = {
        NativeAssistantSearch(keyboard, catalog, language, scope, pending, answer, options, open, place, t, inputState.value)
    },
)
/**
 * Truncation happens on every change, so pasting 620 characters stores only the first 500.
 */
@Composable
private fun NativeAssistantEditor(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativeField(
    inputState.value,
    // Questions are capped at 500 characters.
    { inputState.value = it.take(500) },
    t("example"),
    Modifier.fillMaxWidth(),
    submit = {
        NativeAssistantSubmit(inputState, editor, keyboard, catalog, language, scope, pending, answer, options, open, place, t)
    },
)
@Composable
private fun NativeAssistantConfirm(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativePrimary(
    t("find"),
    {
        // The button is already disabled for blank text, and NativeAssistantSubmit checks for
        // blank text again before searching.
        NativeAssistantSubmit(inputState, editor, keyboard, catalog, language, scope, pending, answer, options, open, place, t)
    },
    enabled = inputState.value.isNotBlank(),
)
/**
 * Cancel clears only the editor flag, so the typed text stays in inputState for the next edit.
 */
@Composable
private fun NativeAssistantCancel(
    editor: MutableState<Boolean>,
    t: (String) -> String,
) = TextButton(
    onClick = { editor.value = false },
) { Text(t("cancel")) }
