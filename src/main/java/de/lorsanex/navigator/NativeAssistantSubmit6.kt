/*
 * Binds nativeAssistantSubmit's twelve inputs into a reusable no-argument callback and forwards
 * them in their declared order whenever it is invoked. The MutableState fields stay shared with
 * their creator, so the callee works on live state and not on snapshots taken at construction.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class NativeAssistantSubmit6(
    private val input: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val catalog: NativeCatalog,
    private val lang: String,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val feedback: MutableState<String>,
    private val options: MutableState<List<String>>,
    private val onOpen: (String) -> Unit,
    private val place: NativePlace,
    private val t: (String) -> String
) : () -> Unit {
    /**
     * Takes no arguments, and a null keyboard is forwarded unchanged along with the other captured
     * references.
     */
    override fun invoke() {
        nativeAssistantSubmit(
            input,
            showEditor,
            keyboard,
            catalog,
            lang,
            scope,
            pending,
            feedback,
            options,
            onOpen,
            place,
            t
        )
    }
}
