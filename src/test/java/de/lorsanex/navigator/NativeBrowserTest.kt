/*
 * Tests the in-app browser. Without a system WebView (Robolectric has none), TV hands the address
 * to a phone through the QR code dialog and system back closes the page. With a WebView provider
 * set, a loaded page's collected texts go to the translation service (the stand-in) and come back
 * to the page in their order; when the page's render process is gone, a running pass ends and back
 * closes the page.
 */
package de.lorsanex.navigator

import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.lorsanex.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class NativeBrowserTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun tvHandsTheAddressToAPhoneAsQrCode() {
        NativeUi.catalog = NativeCatalog.load(compose.activity)
        val url = "https://www.engelskirchen.de/rathaus"
        var closed = false
        compose.setContent { CompositionLocalProvider(LocalNativeTv provides true) { NativeBrowser(url, "en") { closed = true } } }
        compose.onNodeWithText("Open in browser").assertDoesNotExist()
        compose.onNodeWithText("Share").performClick()
        compose.onNodeWithText(url).assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText(url).assertDoesNotExist()
        // System back closes the page rather than the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(closed && !compose.activity.isFinishing)
    }

    @Test fun pageTextsAreTranslatedInOrder() {
        StubServer.start()
        NativeUi.catalog = NativeCatalog.load(compose.activity)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        try {
            compose.setContent { NativeBrowser("https://www.engelskirchen.de/rathaus", "en") {} }
            compose.waitForIdle()
            val view = findWebView(compose.activity.window.decorView)!!
            val page = shadowOf(view)
            page.webViewClient.onPageFinished(view, view.url!!)
            compose.waitForIdle()
            // The page's extraction script reports two texts in German.
            val found = JSONObject().put("lang", "de").put("values", JSONArray()
                .put(JSONObject().put("id", 1).put("text", "Hilfe für Kinder"))
                .put(JSONObject().put("id", 2).put("text", "Antrag")))
            page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(found.toString()))
            val apply = "window.__ozPageTranslate?.apply("
            compose.waitUntil(10_000) { page.lastEvaluatedJavascript.startsWith(apply) }
            val applied = JSONArray(page.lastEvaluatedJavascript.removePrefix(apply).substringBefore(") ||"))
            assertEquals(listOf(1 to "Help for Children", 2 to "Application"),
                (0 until applied.length()).map { applied.getJSONObject(it).let { value -> value.getInt("id") to value.getString("value") } })
        } finally {
            ShadowWebView.setCurrentWebViewPackage(null)
        }
    }

    @Test fun aCrashedPageEndsThePassAndBackCloses() {
        NativeUi.catalog = NativeCatalog.load(compose.activity)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        try {
            var closed = false
            compose.setContent { NativeBrowser("https://www.engelskirchen.de/rathaus", "en") { closed = true } }
            compose.waitForIdle()
            val view = findWebView(compose.activity.window.decorView)!!
            val page = shadowOf(view)
            page.webViewClient.onPageFinished(view, view.url!!)
            page.setCanGoBack(true)
            compose.waitForIdle()
            // The extraction script never answers: the render process is gone.
            compose.onNodeWithText("Translating the page…").assertExists()
            compose.runOnUiThread { page.webViewClient.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
                override fun didCrash() = true
                override fun rendererPriorityAtExit() = 0
            }) }
            compose.waitForIdle()
            compose.onNodeWithText("Translating the page…").assertDoesNotExist()
            compose.onNodeWithText("Could not load the page.").assertExists()
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            assertTrue(closed)
        } finally {
            ShadowWebView.setCurrentWebViewPackage(null)
        }
    }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
}
