/*
 * Compose effect cleanup that stops any load in progress and then destroys the held WebView, doing
 * nothing when the state holds null.
 */
package de.lorsanex.navigator

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class NativeBrowserDispose(
    private val viewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        viewState.value?.stopLoading()
        viewState.value?.destroy()
    }
}
