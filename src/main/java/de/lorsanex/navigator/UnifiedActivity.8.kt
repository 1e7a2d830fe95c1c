/*
 * Composable helpers and a handler for the activity's UI. The browser view is driven by shared
 * MutableState values, and closing it sets the URL state to null. Choosing a language updates the
 * language state, saves it to SharedPreferences and resets the dialog state. Module names are
 * routed to either media or directory screens.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun BrowserContent(
    url: String,
    webUrl: MutableState<String?>,
    language: MutableState<String>,
) {
    Box(
        Modifier.fillMaxSize().background(NativeUi.background).safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keying on url discards this subtree's remembered state whenever the URL changes, so the
        // browser starts fresh instead of keeping the previous page's state.
        key(url) {
            val lang = language.value
            // Closing the browser clears the URL.
            val back = remember(webUrl) { { webUrl.value = null } }
            NativeBrowser(url, lang, back)
        }
    }
}

private fun onLanguageChosen(
    prefs: SharedPreferences,
    language: MutableState<String>,
    langDialog: MutableState<String>,
    code: String,
) {
    language.value = code
    // Save language and mark onboarding complete in one edit.
    prefs.edit().putString("language", code).putBoolean("onboarding", true).apply()
    langDialog.value = ""
}

/** In-app content per module: media screens for "doc" and "life", directories otherwise. */
@Composable
private fun ModuleBody(module: String, lang: String, place: NativePlace, onPlace: () -> Unit, onOpenUrl: (String) -> Unit, initialSpecialty: String? = null) {
    // Only "doc" and "life" reach UnifiedMedia, which receives the current LocalNativeTv value;
    // onPlace, onOpenUrl and initialSpecialty are used only by the directory branch.
    when (module) {
        "doc", "life" -> UnifiedMedia(module, lang, place, LocalNativeTv.current)
        else -> UnifiedDirectories(module, lang, place, onPlace, onOpenUrl, initialSpecialty)
    }
}
