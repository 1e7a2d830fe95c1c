/*
 * Tests the "doc" and "life" modules through UnifiedMedia with the stand-in services running (the
 * camera is a result registry that writes a test JPEG to the FileProvider uri's file): a German letter
 * with a photographed page is translated and then explained, an empty letter and an unclear
 * language show their messages, a photo is sorted into a bin under the place's rule, a refused
 * classification shows its message; and wasteRule's postcode lookup.
 */
package de.lorsanex.navigator

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import de.lorsanex.stubs.StubReply
import de.lorsanex.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedMediaTest {
    /**
     * The Compose rule starts a bare ComponentActivity, whose cacheDir the fake camera writes into
     * and which the catalog and wasteRule read from.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Its postcode 51766 is the one wasteRule maps to the NRW_BAV variant, so the classify reason
     * for this place is expected to name that rule.
     */
    private val engelskirchen = NativePlace("51766", "Engelskirchen", "Oberbergischer Kreis", 50.99, 7.41)

    @Before fun start() {
        StubServer.start()
        // t() reads its texts from this catalog, so it must be loaded before any test looks up a
        // label.
        NativeUi.catalog = NativeCatalog.load(compose.activity)
        // FileProvider keeps each authority's roots in a static map, and every test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Clearing the override lets each later test reach the stub's normal routes again.
     */
    @After fun reset() { StubServer.override = null }

    private fun t(key: String) = NativeUi.text(key, "en")

    /** A 16×16 JPEG of one colour, as a camera would write it. */
    private fun photo(rgb: Int) = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
        // ImageIO is the desktop Java encoder, which works because Robolectric runs the test on
        // the JVM.
        ImageIO.write(image, "jpg", out)
    }.toByteArray()

    /**
     * The default colour 0xF2C200 has RGB 242,194,0: hue about 48°, full saturation and brightness
     * 0.95, so MediaStub.classify puts every pixel in "gelb" (45 to 70°) and answers packaging.
     */
    private fun show(module: String, place: NativePlace? = null, jpeg: ByteArray = photo(0xF2C200)) {
        val camera = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // The launched contract is assumed to take the target Uri as input, as a
                // take-picture contract does; the file name is the Uri's last segment under
                // cacheDir/captures.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    File(compose.activity.cacheDir, "captures/${(input as Uri).lastPathSegment}").writeBytes(jpeg)
                    // A true result reports a successful capture, so the app goes on to read the
                    // file just written.
                    dispatchResult(requestCode, true)
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides camera) { UnifiedMedia(module, "en", place, false) }
        }
    }

    /**
     * This waits up to 15 seconds for the stub server's answer to appear in the semantics tree;
     * with substring set, part of a node's text is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun letterWithPhotoIsTranslatedThenExplained() {
        show("doc")
        compose.onNode(hasSetTextAction()).performTextInput("Ihr Termin beim Amt ist am 15.03.2026. Bitte zahlen Sie 120,50 € für den Antrag.")
        compose.onNodeWithText(t("takePhoto")).performClick()
        waitFor("${t("docPages")}: 1")
        compose.onNodeWithText(t("translate")).performClick()
        // The glossary translation keeps capitals, so the German nouns come back as capitalised
        // English words.
        waitFor("Appointment", substring = true)
        compose.onNodeWithText("Office", substring = true).assertExists()
        // The stub names a photographed page by its 1-based index and pixel size, so the photo is
        // expected as the second page after the typed text.
        compose.onNodeWithText("[2: 16×16]", substring = true).assertExists()
        compose.onNodeWithText(t("explain")).performScrollTo().performClick()
        // The explanation lists the dates and amounts that the stub's regexes find in the original
        // German text, and the app shows each one behind a bullet.
        waitFor("• 15.03.2026")
        compose.onNodeWithText("• 120,50 €").assertExists()
    }

    @Test fun emptyOrForeignLetterShowsItsMessage() {
        show("doc")
        compose.onNodeWithText(t("translate")).performClick()
        waitFor(t("mediaInvalidInput"))
        // The English sentence has no word from the German column of the glossary, so the process
        // route refuses it as source_language_unclear with status 422.
        compose.onNode(hasSetTextAction()).performTextInput("Please pay the bill by Friday.")
        compose.onNodeWithText(t("translate")).performClick()
        waitFor(t("mediaLanguageUnclear"))
    }

    @Test fun photoGivesBinColourAndReasonForThePlace() {
        show("life", engelskirchen)
        compose.onNodeWithText(t("takePhoto")).performClick()
        waitFor(t("wastePackaging"))
        compose.onNodeWithText(t("colorYellow")).assertExists()
        compose.onNodeWithText("NRW_BAV", substring = true).assertExists()
    }

    @Test fun refusedClassificationShowsItsMessage() {
        // The override only answers the classify path, with status 429, so the session request
        // before it still gets its token.
        StubServer.override = { request -> if (request.path == "/v1/classify") StubReply.json(JSONObject().put("error", "busy"), 429) else null }
        show("life")
        compose.onNodeWithText(t("takePhoto")).performClick()
        waitFor(t("mediaRateLimited"))
    }

    @Test fun wasteRuleFollowsThePostcode() {
        assertEquals(WasteRule("NRW", "NRW_BAV", "gelb_packaging"), wasteRule(compose.activity, "51766"))
        val default = WasteRule("NRW", "NRW_DEFAULT", "gelb_packaging")
        // A second NRW postcode without a variant of its own falls back to NRW_DEFAULT, and so
        // does a missing postcode.
        assertEquals(default, wasteRule(compose.activity, "40210"))
        assertEquals(default, wasteRule(compose.activity, null))
    }
}
