/*
 * Wraps explain as a no-argument callback that holds the scope and the shared translation,
 * pending, feedback and explanation state holders.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ExplainAction(
    private val scope: CoroutineScope, private val translation: MutableState<JSONObject?>, private val pending: MutableState<String>, private val feedback: MutableState<String>, private val explanation: MutableState<JSONObject?>
) : () -> Unit {
    /**
     * Passing holders rather than values lets explain read and update current state.
     */
    override fun invoke() {
        explain(scope, translation, pending, feedback, explanation)
    }
}
