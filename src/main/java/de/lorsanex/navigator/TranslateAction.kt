/*
 * Packages a translation request as a no-argument callback that holds the scope, the shared state
 * holders and the language, so callers can start it without supplying anything.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class TranslateAction(
    private val scope: CoroutineScope, private val pending: MutableState<String>, private val parsedPages: MutableState<List<String>>, private val draft: MutableState<String>, private val feedback: MutableState<String>, private val translation: MutableState<JSONObject?>, private val explanation: MutableState<JSONObject?>, private val lang: String
) : () -> Unit {
    /**
     * translate receives the MutableState holders themselves, so it sees their values at call time
     * rather than at construction.
     */
    override fun invoke() {
        translate(scope, pending, parsedPages, draft, feedback, translation, explanation, lang)
    }
}
