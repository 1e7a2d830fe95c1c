/*
 * Shows a web page in an in-app WebView that stays on https addresses with a host and no user
 * info, and can translate the page's visible text on request. safePublicUrl checks the first
 * address, every navigation, every finished page and every translation run. The WebViewClient
 * callbacks update Compose state, and a version counter they bump restarts the translation effect.
 * That effect injects the extraction script, sends the collected texts to NativeTranslation and
 * writes the results back through the page-side apply function, which restore later undoes.
 * Without a system WebView it offers an external browser or phone sharing instead.
 */
package de.lorsanex.navigator

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale

// Collects visible text nodes for translation; pages with password or one-time-code inputs are refused.
private const val extraction = """(() => {
  const visible = el => !!(el && el.getClientRects().length && getComputedStyle(el).visibility === "visible");
  if (!document.body || Array.from(document.querySelectorAll('input[type=password],input[autocomplete=one-time-code]')).some(visible))
    return JSON.stringify({blocked:true});
  const key = "__ozPageTranslate";
  const state = window[key] ||= {
    items: [], tracked: new WeakSet(),
    apply(values) {
      let count = 0;
      for (const {id,value} of values) {
        const item = this.items[id];
        if (!item || !item.node.isConnected || item.node.nodeValue !== item.original || !value.trim()) continue;
        item.output = value;
        item.node.nodeValue = value;
        count++;
      }
      return count;
    },
    restore() {
      for (const item of this.items) {
        if (item.output && item.node.isConnected && item.node.nodeValue === item.output) item.node.nodeValue = item.original;
      }
      delete window[key];
    }
  };
  const walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
  const values = [];
  let node;
  while ((node = walker.nextNode()) && values.length < 36 && state.items.length < 300) {
    const parent = node.parentElement, value = node.nodeValue;
    if (!parent || state.tracked.has(node) || !value || value.trim().length < 3 || value.length > 1400 ||
        !/[\p{L}]{2}/u.test(value) || parent.closest("script,style,noscript,svg,pre,code,form,input,textarea,[contenteditable=true],[translate=no]") ||
        !visible(parent)) continue;
    const id = state.items.push({node,original:value}) - 1;
    state.tracked.add(node);
    values.push({id,text:value});
  }
  return JSON.stringify({lang:document.documentElement.getAttribute("lang") || "",values});
})()"""

fun safePublicUrl(value: String): Uri? {
    return runCatching {
        val parsed = Uri.parse(value)
        val host = parsed.host
        parsed.takeIf {
            it.scheme.equals("https", true) &&
                !host.isNullOrBlank() &&
                it.userInfo == null
        }
    }.getOrNull()
}

@Composable
@SuppressLint("SetJavaScriptEnabled")
fun NativeBrowser(unverified: String, lang: String, close: () -> Unit) {
    // An address that fails the check leaves the composable empty.
    val initialUri = safePublicUrl(unverified) ?: return
    val context = LocalContext.current
    val tvMode = LocalNativeTv.current
    val L: (String) -> String = remember(lang) { { key -> NativeUi.text(key, lang) } }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Counts finished pages that passed the check. While it is 0, the translation effect does
    // nothing, so no script runs before the first page has loaded.
    var editablePageVersion by remember { mutableIntStateOf(0) }
    // Bumped only by the translate button, so the effect reruns even when no other key changed.
    var requestedVersion by remember { mutableIntStateOf(0) }
    var host by remember { mutableStateOf(initialUri.host ?: "") }
    // Keyed on lang, so choosing another language turns automatic translation back on after a
    // restore.
    var autoTranslate by remember(lang) { mutableStateOf(true) }
    var showOriginal by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    var phoneUrl by remember { mutableStateOf<String?>(null) }
    // Looked up once per composition lifetime, and a lookup that throws counts as no WebView.
    val systemWebViewPresent = remember {
        runCatching { WebView.getCurrentWebViewPackage() != null }.getOrDefault(false)
    }

    BackHandler {
        if (webView?.canGoBack() == true) webView?.goBack() else close()
    }
    if (!systemWebViewPresent) {
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NativePill(L("back"), symbol = "back") { close() }
            Text(L("noSource"))
            // On TV the address goes to a phone through PhoneQrCode instead of an external app.
            if (tvMode) NativePrimary(L("share"), { phoneUrl = initialUri.toString() })
            else NativePrimary(L("externalBrowser"), { openExternal(context, initialUri, lang) })
        }
        phoneUrl?.let { PhoneQrCode(it, lang) { phoneUrl = null } }
        return
    }

    // Any key change cancels a running pass and starts a new one, so each finished page is
    // translated automatically while autoTranslate is true.
    LaunchedEffect(webView, editablePageVersion, requestedVersion, lang, autoTranslate) {
        val page = webView ?: return@LaunchedEffect
        if (!autoTranslate || editablePageVersion == 0) return@LaunchedEffect
        val pageUrl = safePublicUrl(page.url.orEmpty())
        if (pageUrl == null) return@LaunchedEffect
        busy = true
        failure = ""
        var updated = 0
        try {
            // The script skips nodes it already tracks and returns at most 36 new ones per call.
            // Four rounds 850 ms apart can therefore cover up to 144 nodes, including text added
            // after load, within the page-side cap of 300.
            repeat(4) { round ->
                if (round > 0) delay(850L)
                val response = page.evaluate(extraction)
                // evaluateJavascript hands back the result JSON-encoded, so the string from
                // JSON.stringify arrives as a quoted literal and nextValue unwraps it. Any
                // non-string result skips the round.
                val result = JSONTokener(response).nextValue() as? String ?: return@repeat
                val metadata = JSONObject(result)
                // A visible password or one-time-code field ends the whole pass, and finally still
                // clears busy.
                if (metadata.optBoolean("blocked")) return@LaunchedEffect
                val pageLanguage = metadata.optString("lang")
                    .lowercase(Locale.ROOT).substringBefore('-').ifBlank { "de" }
                if (pageLanguage == lang) return@LaunchedEffect
                // A round with no new text is skipped, but later rounds still run.
                val values = metadata.optJSONArray("values").objects().takeIf { it.isNotEmpty() } ?: return@repeat
                val translated = NativeTranslation.translateAll(values.map { it.optString("text") }, lang, pageLanguage)
                // Ids and translations are paired by position, and zip stops at the shorter list.
                val payload = JSONArray(
                    values.zip(translated).map { (value, text) ->
                        JSONObject().put("id", value.optInt("id")).put("value", text)
                    },
                )
                // apply counts only nodes it actually rewrote. It skips detached nodes, nodes
                // changed since extraction and blank translations. A non-numeric reply counts as
                // 0.
                val applied = page.evaluate("window.__ozPageTranslate?.apply($payload) || 0").toIntOrNull() ?: 0
                updated += applied
                if (updated > 0) showOriginal = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Once this pass has translated some text, errors stay silent and the partial result
            // stays. Otherwise the page-side state is removed and a message is shown.
            if (updated == 0) {
                page.evaluateJavascript("window.__ozPageTranslate?.restore()", null)
                failure = L("translatePageFailed")
            }
        } finally {
            busy = false
        }
    }
    // Destroys the WebView when the browser leaves composition.
    DisposableEffect(Unit) { onDispose { webView?.destroy() } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            NativePill(L("back"), symbol = "back") { if (webView?.canGoBack() == true) webView?.goBack() else close() }
            Text(host, Modifier.weight(1f), maxLines = 1)
            // One button toggles between translating and restoring, and it is disabled while a
            // pass runs.
            NativePill(if (showOriginal) L("restoreOriginal") else L("translationTitle"), enabled = !busy) {
                if (showOriginal) {
                    // Turning autoTranslate off keeps later page loads from being translated until the
                    // button is pressed again.
                    autoTranslate = false
                    webView?.evaluateJavascript("window.__ozPageTranslate?.restore()", null)
                    showOriginal = false
                } else {
                    autoTranslate = true
                    // The increment restarts the effect even when autoTranslate was already true.
                    requestedVersion += 1
                }
            }
        }
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(L("translatingPage"), Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        if (failure.isNotBlank()) Text(failure, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        if (tvMode) NativePill(L("share"), Modifier.padding(start = 8.dp, bottom = 5.dp), symbol = "share") {
            // Shares the page currently shown, falling back to the initial address before any page
            // has loaded.
            phoneUrl = webView?.url ?: initialUri.toString()
        }
        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // JavaScript is needed for extraction. File and content access, mixed content
                    // and script-opened windows are all turned off.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.setSupportMultipleWindows(false)
                    settings.safeBrowsingEnabled = true
                    isFocusable = true
                    webViewClient = object : WebViewClient() {
                        // Returning false lets the WebView load the address, and returning true
                        // blocks it. Only addresses passing safePublicUrl load, and the host label
                        // updates first.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                            safePublicUrl(request.url.toString())?.host?.let {
                                host = it
                                false
                            } ?: true

                        override fun onPageFinished(view: WebView, url: String) {
                            if (safePublicUrl(url) != null) {
                                // Bumping the counter starts the translation effect for the new
                                // page.
                                editablePageVersion += 1
                                host = Uri.parse(url).host ?: host
                            }
                        }

                        // Returning true reports the crash as handled: the dead view is dropped
                        // from state (which ends a running pass) and from the page, then destroyed,
                        // and the user sees a message.
                        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                            webView = null
                            (view.parent as? ViewGroup)?.removeView(view)
                            view.destroy()
                            failure = L("noSource")
                            return true
                        }
                    }
                    // Publishes the view to state so the effects, back handling and share button
                    // can reach it.
                    webView = this
                    loadUrl(initialUri.toString())
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
    phoneUrl?.let { url -> PhoneQrCode(url, lang) { phoneUrl = null } }
}

/**
 * Falls back to the share sheet when starting a viewing activity throws, for example when no app
 * can open the address.
 */
private fun openExternal(context: Context, uri: Uri, lang: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure {
        nativeShare(context, "LorsaNex", uri.toString(), lang)
    }
}

/**
 * Suspends until the page returns a result, mapping a null result to "". The isActive check keeps
 * a late callback from resuming a cancelled coroutine.
 */
private suspend fun WebView.evaluate(script: String): String = suspendCancellableCoroutine { continuation ->
    evaluateJavascript(script) { value ->
        if (continuation.isActive) continuation.resume(value ?: "")
    }
}
