/*
 * Drives an assistant search box for a navigator screen: a composable text field submits its input
 * to a search routine, and a separate routine starts platform speech recognition. The search tries
 * a local catalog route first and only then calls remote services. Progress and results go back
 * through shared MutableState holders: pending, feedback and options.
 */
package de.lorsanex.navigator

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Resolves the typed query locally first; otherwise asks the assistant service and
// falls back to the navigator service when that yields no routes.
private fun nativeAssistantSearch(keyboard: SoftwareKeyboardController?, catalog: NativeCatalog, lang: String, scope: CoroutineScope, pending: MutableState<Boolean>, feedback: MutableState<String>, options: MutableState<List<String>>, open: (String) -> Unit, place: NativePlace?, t: (String) -> String, inputValue: String) {
  // Caps the query at 500 characters, the same limit the field applies while typing.
  val query = inputValue.trim().take(500)
  // The pending flag blocks a second request while one is still running.
  if (query.isBlank() || pending.value) return
  keyboard?.hide(); feedback.value = ""; options.value = emptyList()
  // A local match opens at once with no network call. Only a null from routeText leads on to the
  // services.
  catalog.routeText(query, lang)?.let(open) ?: run {
    pending.value = true
    scope.launch {
      try {
        val body = JSONObject().put("text", query).put("locale", lang)
        place?.plz?.let { body.put("postcode", it) }
        // runCatching would swallow coroutine cancellation, so it is rethrown. Any other failure
        // becomes null and falls through to navigator/assist.
        val unified = runCatching { SecureServices.post("assistant/turns", body) as? JSONObject }
          .onFailure { if (it is CancellationException) throw it }
          .getOrNull()
        // The fallback also runs when the assistant call succeeds but yields no routes. A failure
        // in the fallback reaches the generic catch.
        val routes = unified?.let { catalog.modelRoutes(it, lang) }.orEmpty().ifEmpty {
          (SecureServices.post("navigator/assist", JSONObject().put("text", query).put("language", lang)) as? JSONObject)
            ?.let { catalog.modelRoutes(it, lang) }.orEmpty()
        }
        // For example, three routes or none both show noRoute. Only exactly one route opens
        // directly, and exactly two become choices.
        when (routes.size) {
          1 -> open(routes.first())
          2 -> options.value = routes
          else -> feedback.value = t("noRoute")
        }
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        feedback.value = t("noRoute")
      } finally {
        // Clearing pending even on cancellation or error lets the next submit run.
        pending.value = false
      }
    }
  }
}
private fun nativeAssistantVoice(catalog: NativeCatalog, lang: String, t: (String) -> String, dictation: ManagedActivityResultLauncher<Intent, ActivityResult>, feedback: MutableState<String>) {
  // Asks for a single free-form result in the catalog's locale for lang.
  val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, catalog.locale(lang)).putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1).putExtra(RecognizerIntent.EXTRA_PROMPT, t("ask"))
  // If launching throws, for instance because no recognizer handles the intent, the user sees
  // voiceOff instead.
  runCatching { dictation.launch(request) }.onFailure { feedback.value = t("voiceOff") }
}
@Composable private fun nativeAssistantContent(input: MutableState<String>, t: (String) -> String, keyboard: SoftwareKeyboardController?, catalog: NativeCatalog, lang: String, open: (String) -> Unit, scope: CoroutineScope, place: NativePlace?, pending: MutableState<Boolean>, feedback: MutableState<String>, options: MutableState<List<String>>, modifier: Modifier) {
  // The submit lambda reads input.value when it is invoked, so it searches the latest text.
  NativeField(input.value, { input.value = it.take(500) }, t("example"), modifier = modifier, submit = { nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input.value) })
}
