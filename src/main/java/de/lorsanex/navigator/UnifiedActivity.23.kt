/*
 * Builds two Compose screens' worth of UI: a pair of rows that either read a text aloud with
 * Android TextToSpeech or pass it to nativeShare, and a task list body with an input for new
 * tasks. The speech engine is created per context inside a DisposableEffect and released on
 * disposal. A ready flag, set by the engine's init callback, gates every attempt to speak. The
 * task body keeps a draft that survives recreation and leaves each task's display and edits to
 * taskCard.
 */
package de.lorsanex.navigator

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

// This file shows part of the top-level declarations of UnifiedActivity.kt: the read-aloud and share
// rows and the task list body. Members declared in other parts that this code uses:
// @Composable fun ScrollBody(content: @Composable ColumnScope.() -> Unit)
// @Composable fun NativeField(value: String, change: (String) -> Unit, label: String, modifier: Modifier, numeric: Boolean, submit: () -> Unit)
// @Composable fun ColumnScope.taskCard(task: SavedTask, t: (String) -> String, open: (String) -> Unit, change: (List<SavedTask>) -> Unit, tasks: List<SavedTask>)
// fun nativeShare(context: Context, title: String, text: String, lang: String, tv: Boolean)
@Composable
private fun ReadAndShare(lang: String, heading: String, text: String) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    // Held in remembered state so the click lambda sees the engine that the effect creates after
    // the first composition.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val ready = remember { mutableStateOf(false) }
    DisposableEffect(context) {
        // Initialization is asynchronous, and ready becomes true only on SUCCESS; until then a tap
        // shows the voiceOff toast.
        val speaker = TextToSpeech(context.applicationContext) { status -> ready.value = status == TextToSpeech.SUCCESS }
        tts.value = speaker
        // Stops speech, then releases the engine; a changed context reruns the effect and creates
        // a fresh engine.
        onDispose {
            speaker.stop()
            speaker.shutdown()
        }
    }
    NativeRow(NativeUi.text("listen", lang), "listen", {
        val speaker = tts.value
        // A tap while speaking only stops playback, so the row toggles between speaking and
        // silence.
        if (speaker == null || !ready.value) {
            Toast.makeText(context, NativeUi.text("voiceOff", lang), Toast.LENGTH_SHORT).show()
        } else if (speaker.isSpeaking) speaker.stop()
        else {
            val localeResult = speaker.setLanguage(Locale.forLanguageTag(NativeUi.catalog.locale(lang)))
            // Negative results (missing data, unsupported language) fall below LANG_AVAILABLE and
            // show the toast; otherwise only the first 3800 characters are spoken, and QUEUE_FLUSH
            // replaces any queued speech.
            if (localeResult < TextToSpeech.LANG_AVAILABLE) Toast.makeText(context, NativeUi.text("voiceOff", lang), Toast.LENGTH_SHORT).show()
            else speaker.speak(text.take(3800), TextToSpeech.QUEUE_FLUSH, null, heading)
        }
    })
    NativeRow(NativeUi.text("share", lang), "share", { nativeShare(context, heading, text, lang, tv) })
}

@Composable
private fun TasksBody(
    tasks: List<SavedTask>,
    lang: String,
    open: (String) -> Unit,
    add: (String) -> Unit,
    change: (List<SavedTask>) -> Unit
) {
    // rememberSaveable keeps the unsent draft across configuration changes; input is capped at 300
    // characters.
    val draft = rememberSaveable { mutableStateOf("") }
    val t = { key: String -> NativeUi.text(key, lang) }
    // Blank drafts are ignored; the text is trimmed before add, and the draft is cleared only
    // after add runs.
    fun submit() {
        if (draft.value.isNotBlank()) {
            add(draft.value.trim())
            draft.value = ""
        }
    }
    ScrollBody {
        NativeCard {
            NativeField(draft.value, { draft.value = it.take(300) }, t("addTask"), Modifier.fillMaxWidth(), submit = ::submit)
            // Enabled by the same non-blank test submit uses, so the button and the keyboard
            // submit action behave alike.
            NativePrimary(t("addTask"), ::submit, Modifier, draft.value.isNotBlank())
        }
        if (tasks.isEmpty()) Text(t("noTasks"), color = NativeUi.muted)
        tasks.forEach { task ->
            NativeCard {
                // Gets the whole list so taskCard can report an edited copy through change.
                taskCard(task, t, open, change, tasks)
            }
        }
    }
}
