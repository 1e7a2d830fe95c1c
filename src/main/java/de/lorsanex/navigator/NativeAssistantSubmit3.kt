/*
 * Turns nativeAssistantSubmit into a no-argument callback by capturing its twelve inputs once and
 * forwarding them in the same order on every call. The MutableState objects are held by reference,
 * so each call passes live state rather than values copied at construction.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class NativeAssistantSubmit3(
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
     * Each call passes the same captured references, including a null keyboard if one was given,
     * so repeated submits see the current state contents.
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
