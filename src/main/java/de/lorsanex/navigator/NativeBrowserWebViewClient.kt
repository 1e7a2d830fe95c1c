/*
 * Bridges WebView page events into Compose state and filters top-level navigation. A page start
 * resets the load counter, translation flag and failure text. A finished page that passes
 * safePublicUrl and still matches the view's current URL records its host, sets auto and
 * increments the counter. Main-frame errors set a failure message through t.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NativeBrowserWebViewClient(
    private val loaded: MutableIntState,
    private val translated: MutableState<Boolean>,
    private val failure: MutableState<String>,
    private val tv: Boolean,
    private val context: Context,
    private val origin: MutableState<String>,
    private val auto: MutableState<Boolean>,
    private val t: (String) -> String,
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loaded.intValue = 0
        translated.value = false
        failure.value = ""
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe and resource requests are never intercepted, so only top-level navigation is
        // filtered.
        if (!request.isForMainFrame) return false
        val uri = request.url
        val url = uri.toString()
        // A non-null result from safePublicUrl lets the WebView load the page itself.
        if (safePublicUrl(url) != null) return false
        // Any other main-frame URL is blocked; tel/mailto links are handed to the system
        // only on a user gesture and not on TV devices.
        val scheme = uri.scheme
        if (setOf("tel", "mailto").contains(scheme) && !tv && request.hasGesture()) {
            // runCatching swallows any failure to start the activity, such as no app handling the
            // intent, so the link is simply dropped.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        val uri = safePublicUrl(url) ?: return
        // Ignores finishes for a URL the view has already moved away from, such as a redirected
        // page, so state reflects only the page shown.
        if (view.url != url) return
        origin.value = uri.host.orEmpty()
        translated.value = false
        auto.value = true
        // Counts finished loads since the last page start, so it normally reads 1 after a single
        // load.
        loaded.intValue = loaded.intValue + 1
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors on subresources leave the failure text unchanged.
        if (request.isForMainFrame) failure.value = t("noSource")
    }
}
