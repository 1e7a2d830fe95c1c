/*
 * Cancels any request job held in the shared state when the disposable effect is disposed; a null
 * job is skipped.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class RequestJobDisposable(private val requestState: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        requestState.value?.cancel()
    }
}
