/*
 * Tests the med, help and job directories through UnifiedDirectories against the stand-in
 * services, the French occupation retry of jobTermLookup, and the directory helpers' rules for
 * websites, phones, e-mails, protected entries, addresses and distances.
 */
package de.lorsanex.navigator

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.lorsanex.stubs.StubReply
import de.lorsanex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * These screen tests show UnifiedDirectories in German for one fixed place. Because results arrive
 * from StubServer asynchronously, they wait for texts and count them by substring in the unmerged
 * tree. The tall screen qualifier lets long result lists lay out fully, so rows can be counted and
 * compared by position. The job test drives search, offers, details, bookmark and paging in one
 * sequence, so each step depends on the screen state the previous one left. The remaining tests
 * call jobTermLookup and the directory helpers directly, without a screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h10000dp")
class UnifiedDirectoriesTest {
    // A standard test dispatcher resumes effects on the test's main thread, as the app's does, not on OkHttp's thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val engelskirchen = NativePlace("51766", "Engelskirchen", "Oberbergischer Kreis", 50.9878, 7.4163)

    /**
     * A specialty is passed only in the med tests.
     */
    private fun show(module: String, specialty: String? = null) = compose.setContent {
        MaterialTheme { UnifiedDirectories(module, "de", engelskirchen, {}, {}, specialty) }
    }

    /**
     * useUnmergedTree finds texts inside merged rows, and substring matching finds a name within a
     * longer line.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun await(text: String) = compose.waitUntil(30_000) { count(text) > 0 }

    /**
     * Clicks the first match, so a text shown twice is tapped where it first appears in the tree.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performClick()

    @Test fun medListsPracticesOfTheSpecialtyByDistance() {
        show("med", "gp")
        await("Dr. Anna Weber")
        // Rows are compared by their top edge in the root: a smaller top means the row is listed
        // earlier.
        val near = compose.onNodeWithText("Hausarztpraxis Dr. Anna Weber").fetchSemanticsNode().boundsInRoot.top
        val further = compose.onNodeWithText("Gemeinschaftspraxis Lindlar").fetchSemanticsNode().boundsInRoot.top
        assertTrue(near < further)
        // Robolectric has no WebView provider: the map falls back to a link.
        assertEquals(1, count("Karte öffnen"))
        // Cologne lies outside the 10 km radius; the children's practice is another specialty.
        assertEquals(0, count("Heumarkt") + count("Kinderarztpraxis"))
        // Widening the radius triggers a new search that brings in the practice outside 10 km.
        click("50 km")
        await("Hausarztpraxis am Heumarkt")
    }

    @Test fun emptyAndFailureTexts() {
        show("med", "eye")
        await("Nichts gefunden.")
        // Every request now gets a 503, so the next search fails; the finally block clears the
        // override so later tests get normal replies.
        StubServer.override = { StubReply.json(JSONObject().put("error", "down"), 503) }
        try {
            click("50 km")
            await("Die Suche ist gerade nicht möglich.")
        } finally {
            StubServer.override = null
        }
    }

    @Test fun helpHidesTheSheltersAddress() {
        show("help")
        await("Frauenhaus Oberberg")
        // One entry shows its full address, while the shelter's street is replaced by the
        // protected-address note.
        assertEquals(1, count("Leppestraße 8, 51766 Engelskirchen"))
        assertEquals(0, count("Geheimweg"))
        assertEquals(1, count("Adresse geschützt"))
        // Cologne's places have another postcode.
        assertEquals(0, count("Ausländerbehörde Köln"))
        // Choosing a category filter hides the entries outside it.
        click("Tafel (Lebensmittel)")
        compose.waitForIdle()
        assertEquals(0, count("Frauenhaus Oberberg"))
    }

    @Test fun jobFindsOccupationPagesOpensAndBookmarks() {
        show("job")
        compose.onNode(hasSetTextAction()).performTextInput("Lager")
        click("Suchen")
        await("Lagerarbeiter/in")
        // The first click on the occupation opens its offers; the later click on the same text
        // opens an offer's details.
        click("Lagerarbeiter/in")
        await("Logistik Agger")
        assertEquals(0, count("Bäckerei Müller"))
        click("Lagerarbeiter/in")
        await("Kommissionieren")
        click("Stelle speichern")
        await("Nicht mehr speichern")
        click("Zurück")
        click("Zurück")
        // Two back steps leave the offers, so no offer row remains until the saved list is opened.
        assertEquals(0, count("Logistik Agger"))
        click("Gespeicherte Stellen (1)")
        await("Logistik Agger")
        click("Zurück")
        click("Alle Stellenangebote")
        await("Weitere laden")
        // The first page shows 30 texts containing " km". Loading more brings the count to 34, and
        // then the load-more row is gone.
        assertEquals(30, count(" km"))
        click("Weitere laden")
        compose.waitUntil(30_000) { count(" km") == 34 }
        assertEquals(0, count("Weitere laden"))
    }

    @Test fun frenchTermWithoutAliasOrHitsRetriesTranslated() = runBlocking {
        val copy = DirectoryCopy.load(compose.activity)
        assertNull(copy.occupationAlias("boulanger", "fr"))
        // No French alias exists for the term, so the single code can only come from the
        // translated retry.
        assertEquals(listOf("29202"), jobTermLookup(copy, "boulanger", "fr").map { it.getString("kldb_code") })
    }

    @Test fun contactRules() {
        assertEquals("https://www.example.org", safeDirectoryWebsite("www.example.org"))
        // A bare host gains https, and http on port 443 becomes https with the port dropped while
        // the path and query are kept.
        assertEquals("https://a.example/x?y=1", safeDirectoryWebsite("http://a.example:443/x?y=1"))
        // Other ports, user info, and script or ftp schemes all give null.
        listOf("https://a.example:8443/", "https://u@a.example/", "https://a.example:80/", "javascript:alert(1)", "ftp://a.example/")
            .forEach { assertNull(it, safeDirectoryWebsite(it)) }
        // Spaces and brackets are dropped and the leading plus is kept.
        assertEquals("+4930123", directoryPhone("+49 (30) 123"))
        listOf("12", "call me", "(- -)").forEach { assertNull(it, directoryPhone(it)) }
        assertEquals("x.y@z.org", directoryEmail(" x.y@z.org "))
        // A domain without a dot, a space in the local part, or a mailto prefix each give null.
        listOf("a@b", "a b@c.de", "mailto:a@b.de").forEach { assertNull(it, directoryEmail(it)) }
    }

    @Test fun protectedEntriesAndAddresses() {
        // Map plus pairs: extra pairs add keys or replace the defaults, because later keys win.
        fun entry(vararg fields: Pair<String, Any>) = JSONObject(mapOf("address" to "Hauptstraße 1", "postal_code" to "51766",
            "city" to "Engelskirchen", "latitude" to 50.98, "longitude" to 7.41) + fields)
        assertEquals("Hauptstraße 1, 51766 Engelskirchen", entry().helpAddress())
        // An address that already contains the postcode and city is not extended again.
        assertEquals("Main 1, 51766 Engelskirchen", entry("address" to "Main 1, 51766 Engelskirchen").helpAddress())
        // A placeholder street is dropped, leaving only the postcode and city.
        assertEquals("51766 Engelskirchen", entry("address" to "N/A").helpAddress())
        assertEquals(50.98, entry().helpPoint("x")!!.latitude, 0.0)
        // A seed entry keeps its address but gets no map point.
        assertNull(entry("quality" to "seed").helpPoint("x"))
        // Any one of three markers protects an entry: the category, the quality value, or a tag in
        // a semicolon-separated string. A protected entry gets no address and no map point.
        listOf(entry("category" to "Frauenhaus"), entry("quality" to "sensitive_contact_only"), entry("tags" to "a; Contact-Only"))
            .forEach { protected ->
                assertTrue(protected.isProtectedHelpEntry())
                assertEquals("", protected.helpAddress())
                assertNull(protected.helpPoint("x"))
            }
        // A tags value given as a list without a marker leaves the entry unprotected.
        assertFalse(entry("tags" to listOf("caritas")).isProtectedHelpEntry())
    }

    @Test fun distances() {
        // 2.345 is shown with one decimal: a decimal comma for German and a point for English.
        assertEquals("2,3 km", directoryDistance(2.345, "de"))
        assertEquals("2.3 km", directoryDistance(2.345, "en"))
        assertTrue(directoryDistance(2.0, "ru").endsWith("км"))
        // NaN, negative and infinite distances give an empty string.
        listOf(Double.NaN, -1.0, Double.POSITIVE_INFINITY).forEach { assertEquals("", directoryDistance(it, "de")) }
    }

    companion object {
        @BeforeClass @JvmStatic fun services() { StubServer.start() }
    }
}
