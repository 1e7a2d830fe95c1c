/*
 * Tests the in-app browser without a system WebView (Robolectric has none): on TV the address goes
 * to a phone through the QR code dialog, which shows the address and closes again.
 */
package de.lorsanex.navigator

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeBrowserTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun tvHandsTheAddressToAPhoneAsQrCode() {
        NativeUi.catalog = NativeCatalog.load(compose.activity)
        val url = "https://www.engelskirchen.de/rathaus"
        compose.setContent { CompositionLocalProvider(LocalNativeTv provides true) { NativeBrowser(url, "en") {} } }
        compose.onNodeWithText("Open in browser").assertDoesNotExist()
        compose.onNodeWithText("Share").performClick()
        compose.onNodeWithText(url).assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText(url).assertDoesNotExist()
    }
}
