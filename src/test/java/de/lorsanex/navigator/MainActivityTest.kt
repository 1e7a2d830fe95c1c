/*
 * Tests the guided navigator: a new user's walk through MainActivity (language, place, a route and
 * back, documents and done actions kept over a restart, the German phrase, the local action, the
 * assistant against the stand-in, the directory, export, and erase with a new assistant session),
 * then the rules it rests on: NavigatorAIClient and NavigatorAIContract, GuidedCatalog.parse,
 * NrwDirectory look-ups and PilotLocation.
 */
package de.lorsanex.navigator

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lorsanex.stubs.StubReply
import de.lorsanex.stubs.StubServer
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Robolectric runs these tests on the JVM; the fixed 411dp by 2000dp screen gives every test the
 * same tall layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    /**
     * The empty rule starts no activity of its own: the walk-through launches MainActivity through
     * ActivityScenario, and the rule finds that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the current application context instead of holding one from
     * construction.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Waiting for idle after the click lets the next lookup see the recomposed screen rather than
     * the one before the tap.
     */
    private fun SemanticsNodeInteraction.tap() { performClick(); compose.waitForIdle() }
    /**
     * Only clickable nodes match, so plain text repeating a button's label is never tapped;
     * onFirst takes the first of several matches and fails if there is none.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().tap()
    /**
     * Matching on the label text plus a set-text action picks the editable field, not a caption
     * with the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * Passes when at least one node carries the text, so a text that appears twice on a screen
     * still counts.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).onFirst().assertExists()
    /**
     * Polls up to 10 seconds for a node with the tag and throws on timeout; used for assistant
     * results that arrive after a network round-trip.
     */
    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newUserWalksThroughTheGuidedNavigator() {
        StubServer.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        tap("English")
        field("Town").performTextInput("Engelskirchen")
        // The postcode is typed with a space; the PilotLocation test below shows
        // normalizePostcodeInput reducing such input to its five digits.
        field("Postcode").performTextInput("51 766")
        tap("Continue")
        // A route's choices lead through two nodes and back; the local action shows for Engelskirchen.
        tap("I have just arrived")
        tap("I need to register my address")
        shows("Engelskirchen: book the citizens' office")
        tap("Passport")
        tap("Mark as done")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The Speak button needs a started engine, so the test reports a successful start through
        // the shadow's listener before tapping it.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        tap("Speak")
        // lastSpokenText holds the text handed to the engine, so the German phrase is compared
        // exactly, umlaut included.
        assertEquals("Ich möchte meinen Wohnsitz anmelden.", speech.lastSpokenText)
        tap("My address is registered")
        shows("Bank account and health insurance")
        // Back steps to the previous node on the route, here the registration node that was left
        // through its choice.
        tap("Back")
        shows("Register your address")
        // After a restart the ticked document, the done action and the path show under Cases.
        scenario.recreate()
        tap("My cases")
        // ✓ marks the done action and ☑ the ticked document.
        shows("✓ Register your address")
        shows("☑ Passport")
        tap("Register your address")
        // Two Backs lead from the case detail up to the start screen.
        tap("Back"); tap("Back")
        shows("Where shall we start?")
        // The directory finds Engelskirchen from the saved place and lists its contacts.
        tap("NRW contacts")
        // The directory list fills in asynchronously, so the test polls for the Bürgerbüro entry
        // before checking the Rathaus entry.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bürgerbüro Engelskirchen")).fetchSemanticsNodes().isNotEmpty() }
        shows("Gemeinde Engelskirchen, Rathaus")
        tap("Back"); tap("Back")
        // The assistant suggests the letter route, then shows its rate-limit and network texts.
        tap("Ask the AI")
        // The assistant's field and buttons are found by test tag.
        compose.onNodeWithTag("navigator_ai_text").performTextInput("I have a question about a letter")
        compose.onNodeWithTag("navigator_ai_send").tap()
        waitFor("navigator_ai_suggestion")
        compose.onNodeWithTag("navigator_ai_confirm").tap()
        shows("The letter has a deadline")
        tap("Ask the AI")
        compose.onNodeWithTag("navigator_ai_text").performTextInput("letter")
        // The override answers only paths ending in assist, with 429 and a Retry-After of 2
        // seconds; returning null leaves every other path, such as session, to the normal stub
        // reply.
        StubServer.override = { if (it.path.endsWith("assist")) StubReply(429, ByteArray(0), headers = mapOf("Retry-After" to "2")) else null }
        compose.onNodeWithTag("navigator_ai_send").tap()
        waitFor("navigator_ai_error")
        shows("The service is busy. Wait a little before trying again.")
        StubServer.override = null
        // With the server stopped, the next send fails at the network level rather than with an
        // HTTP status.
        StubServer.stop()
        // Advancing the test clock by 3 seconds passes the 2-second Retry-After, after which the
        // button offers Try again.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Try again")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("navigator_ai_send").tap()
        // A substring match, because the network message carries more text after this phrase.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Could not reach the server", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The server is started again so the later steps, up to the final session check, have a
        // server to reach.
        StubServer.start()
        tap("Choose myself")
        // Köln gets the office action instead of Engelskirchen's local one.
        tap("Family")
        tap("Change language and place")
        tap("English")
        // Replacement overwrites the Engelskirchen values entered earlier, where input would
        // append to them.
        field("Town").performTextReplacement("Köln")
        field("Postcode").performTextReplacement("50667")
        tap("Continue")
        tap("Back")
        tap("I have just arrived")
        tap("I need to register my address")
        shows("Find the citizens' office")
        // The local action must be gone for Köln, not just joined by the office action.
        compose.onNodeWithText("Engelskirchen: book the citizens' office").assertDoesNotExist()
        // Family exports the data as text and erases it, back to the language choice.
        tap("Family")
        tap("Export data")
        // onActivity runs on the main thread; the next started activity is the share chooser,
        // whose EXTRA_INTENT holds the send intent with the exported JSON as its text.
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("Köln", JSONObject(sent.getStringExtra(Intent.EXTRA_TEXT)!!).getString("city"))
        }
        // The install id is read before erasing so the new session's id can be compared against
        // it.
        val erasedId = LorsaNexPreferences(context).aiInstallId
        tap("Erase all data")
        // Erasing returns to the language screen with its Russian heading, clears the saved route
        // and resets the onboarding flag.
        shows("Выберите язык")
        assertTrue(LorsaNexPreferences(context).savedRoute.isEmpty())
        assertEquals(false, LorsaNexPreferences(context).onboardingComplete)
        // The next question opens a new session with the new install id.
        val sessions = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The override records the install_id of each session request and returns null so the
        // server still answers normally.
        StubServer.override = { if (it.path.endsWith("session")) sessions += it.json().getString("install_id"); null }
        tap("English")
        tap("Continue")
        tap("Ask the AI")
        compose.onNodeWithTag("navigator_ai_text").performTextInput("letter")
        compose.onNodeWithTag("navigator_ai_send").tap()
        waitFor("navigator_ai_suggestion")
        StubServer.override = null
        // Exactly one session was opened after the erase, and it used the id now stored in
        // preferences.
        assertEquals(listOf(LorsaNexPreferences(context).aiInstallId), sessions.toList())
        assertTrue(erasedId != sessions.single())
    }

    /** Answers each post with the next scripted reply (or throws it) and records path and token. */
    private class Script(vararg replies: Any) : NavigatorAITransport {
        /**
         * removeFirst throws NoSuchElementException on an empty queue, so a request beyond the
         * scripted replies fails the test.
         */
        val queue = ArrayDeque(replies.toList())
        val calls = mutableListOf<String>()
        /**
         * Each call is logged as path and token, for example session:null when the client sends no
         * token.
         */
        override suspend fun post(path: String, body: String, token: String?, timeoutMillis: Int): NavigatorHTTPResponse {
            calls += "$path:$token"
            return when (val next = queue.removeFirst()) {
                is Exception -> throw next
                is Long -> { delay(next); NavigatorHTTPResponse(200, "") }
                else -> next as NavigatorHTTPResponse
            }
        }
    }

    /**
     * A fixed UUID, since the client's constructor rejects an id that is not one (checked at the
     * end of the client test).
     */
    private val id = "0b9e3f5e-2d5b-4a8e-9a43-5f0f2f8f4d11"
    private fun session(token: String, expires: Long) = NavigatorHTTPResponse(200, """{"token":"$token","expires_at":$expires}""")
    /**
     * Builds an assistant reply: status suggested with the route, or no_match with a JSON null
     * route_id; model_used is boolean true unless a test passes another value.
     */
    private fun reply(route: String?, version: String = "v1", model: Any = true) = JSONObject().put("catalog_version", version)
        .put("model_used", model).put("request_id", "r1").put("status", if (route == null) "no_match" else "suggested")
        .put("route_id", route ?: JSONObject.NULL).toString()
    private fun ok(route: String?) = NavigatorHTTPResponse(200, reply(route))
    /**
     * The cast fails when the block throws something else, and when it throws nothing at all, so
     * every use also asserts that a NavigatorAIException was raised.
     */
    private fun problem(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as NavigatorAIException

    /**
     * Timeline: at 1_000 session a (expiring at 1_100) serves the first question; at 1_095 it is
     * within 5 of expiry, so b is fetched, b gets a 401, c is fetched once and answers no_match.
     */
    @Test fun clientRenewsSessionsRetriesOneRejectedTokenAndMapsFailures() = runBlocking {
        var now = 1_000L
        val script = Script(session("a", 1_100), ok("letter"), session("b", 2_000), NavigatorHTTPResponse(401, ""), session("c", 2_000), ok(null))
        val client = NavigatorAIClient(id, script, { now })
        // Surrounding spaces in the question are accepted.
        assertEquals(NavigatorAIResult.Suggested("letter"), client.assist(" my letter ", "v1", setOf("letter")))
        // Five seconds before expiry the session is renewed; a 401 gets exactly one fresh session.
        now = 1_095
        assertEquals(NavigatorAIResult.NoMatch, client.assist("x", "v1", setOf("letter")))
        assertEquals(listOf("session:null", "assist:a", "session:null", "assist:b", "session:null", "assist:c"), script.calls)

        val statuses = mapOf(400 to NavigatorAIProblem.InvalidInput, 409 to NavigatorAIProblem.CatalogMismatch,
            429 to NavigatorAIProblem.RateLimited, 504 to NavigatorAIProblem.Timeout, 500 to NavigatorAIProblem.Unavailable)
        statuses.forEach { (status, expected) ->
            val error = problem { NavigatorAIClient(id, Script(session("a", 9_999), NavigatorHTTPResponse(status, "", 300)), { now }).assist("x", "v1", setOf("letter")) }
            assertEquals(expected, error.problem)
            if (status == 429) assertEquals(60, error.retryAfterSeconds)
        }
        // A second 401 after the fresh session is not retried again and ends as Unavailable.
        val twice401 = Script(session("a", 9_999), NavigatorHTTPResponse(401, ""), session("b", 9_999), NavigatorHTTPResponse(401, ""))
        assertEquals(NavigatorAIProblem.Unavailable, problem { NavigatorAIClient(id, twice401, { now }).assist("x", "v1", setOf()) }.problem)
        // A session expiring exactly at now is InvalidResponse, and the 5_000 ms delay outlasts
        // the 100 passed as the client's fourth argument, so it maps to Timeout.
        val failures = listOf(IOException() to NavigatorAIProblem.Network, SocketTimeoutException() to NavigatorAIProblem.Timeout,
            session("a", now) to NavigatorAIProblem.InvalidResponse, 5_000L to NavigatorAIProblem.Timeout)
        failures.forEach { (first, expected) ->
            assertEquals(expected, problem { NavigatorAIClient(id, Script(first), { now }, 100).assist("x", "v1", setOf()) }.problem)
        }
        // Input is refused before any request.
        val idle = Script()
        listOf("  " to "ru", "x".repeat(1_501) to "ru", "x" to "fr").forEach { (text, language) ->
            assertEquals(NavigatorAIProblem.InvalidInput, problem { NavigatorAIClient(id, idle).assist(text, "v1", setOf(), language) }.problem)
        }
        assertTrue(idle.calls.isEmpty())
        assertThrows(IllegalArgumentException::class.java) { NavigatorAIClient("not-a-uuid") }
        // Returning Unit makes runBlocking's result Unit, which gives the test method the void
        // signature JUnit requires.
        Unit
    }

    @Test fun contractChecksTheReplyAgainstTheRequest() {
        // A reply matching the requested catalog version and an allowed route parses to Suggested;
        // the same reply under v2 is a CatalogMismatch.
        assertEquals(NavigatorAIResult.Suggested("money"), NavigatorAIContract.parse(reply("money"), "v1", setOf("money")))
        assertEquals(NavigatorAIProblem.CatalogMismatch, problem { NavigatorAIContract.parse(reply("money", "v2"), "v1", setOf("money")) }.problem)
        // Cases by index: model_used as a string, a route outside the allowed set letter, a reply
        // suggesting elsewhere, an empty object, non-JSON, and a no_match without a route_id key;
        // each is InvalidResponse.
        listOf(reply("money", model = "true"), reply("money"), reply("elsewhere"), "{}", "not json",
            JSONObject(reply(null)).apply { remove("route_id") }.toString()).forEachIndexed { index, body ->
            val routes = if (index == 1) setOf("letter") else setOf("money", "elsewhere")
            assertEquals(NavigatorAIProblem.InvalidResponse, problem { NavigatorAIContract.parse(body, "v1", routes) }.problem)
        }
    }

    @Test fun catalogsParseInEveryLanguageWithTheAssistantsRoutes() {
        val base = GuidedCatalog.load(context)
        // Loading with fr gives the same catalog as the default load.
        assertEquals(base, GuidedCatalog.load(context, "fr"))
        UiText.languages.map { GuidedCatalog.load(context, it) }.forEach { catalog ->
            assertEquals(NavigatorAIContract.routeIds, catalog.startIds.toSet())
            assertEquals(base.nodes.keys, catalog.nodes.keys)
            val links = catalog.nodes.values.flatMap { node -> node.choices.map { it.next } + listOfNotNull(node.next) }
            assertTrue(links.all { it in catalog.nodes } && catalog.nodes.values.all { it.officeId == null || it.officeId in catalog.offices })
        }
        // UiText is keyed by the Russian text: Назад maps to Zurück for de.
        assertEquals("Zurück", UiText.load(context, "de")("Назад"))
        val parsed = GuidedCatalog.parse("""{"version":"1","verifiedAt":"d","startIDs":[],"offices":{},
            "nodes":[{"id":"a","title":"t","body":"b","kind":"k"},{"id":"a","title":"u","body":"b","kind":"k","warning":" ","next":null}]}""")
        val node = parsed.node("a")!!
        assertEquals(listOf("u", "circle", "federal", null, null), listOf(node.title, node.symbol, node.scope, node.warning, node.next))
        assertNull(parsed.node("missing"))
        // A node without title, body or kind makes parse throw instead of skipping it.
        assertThrows(JSONException::class.java) { GuidedCatalog.parse("""{"version":"1","verifiedAt":"d","startIDs":[],"offices":{},"nodes":[{"id":"a"}]}""") }
    }

    @Test fun directoryResolvesPlacesAndPicksVerifiedContacts() {
        val text = context.assets.open("nrw-directory.json").bufferedReader().readText()
        val directory = NrwDirectory.parse(text)
        // The town name is trimmed and matched regardless of case; with the postcode it resolves
        // to Engelskirchen's AGS.
        assertEquals("05374012", directory.resolveMunicipality(" engelskirchen ", "51766")?.ags)
        assertEquals("Köln", directory.resolveMunicipality("Cologne", "")?.name)
        // A city string that contains a Köln postcode still resolves to Köln.
        assertEquals("Köln", directory.resolveMunicipality("unknown-50667", "")?.name)
        // A postcode that contradicts the town, a four-digit postcode or two empty fields resolve
        // to null.
        listOf("Köln" to "51766", "unknown-50667" to "40210", "Köln" to "5066", "" to "").forEach { (city, postcode) ->
            assertNull(directory.resolveMunicipality(city, postcode))
        }
        // Search matches dus to Düsseldorf without the umlaut and narrows by the postcode prefix
        // 402.
        assertEquals(listOf("Düsseldorf"), directory.searchMunicipalities("dus 402").map { it.name })
        // Engelskirchen has its own citizens' office, so no administration fallback is used; Köln
        // falls back for administration, while citizen and an unknown route category give null.
        val citizen = directory.routeContacts("Engelskirchen", "", "citizen")!!
        assertEquals(listOf("engelskirchen-buergerbuero") to false, citizen.organizations.map { it.id } to citizen.administrationFallback)
        assertEquals(true, directory.routeContacts("Köln", "", "administration")?.administrationFallback)
        assertNull(directory.routeContacts("Köln", "", "citizen"))
        assertNull(directory.routeContacts("Köln", "", "other"))
        // With a null category, administration organizations come first.
        assertEquals("administration", directory.organizationsFor(directory.resolveMunicipality("Engelskirchen", "")!!, null).first().category)
        // A schemaVersion of 2 and an organization listed twice each make parse throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { NrwDirectory.parse(JSONObject(text).put("schemaVersion", 2).toString()) }
        val twice = JSONObject(text).apply { getJSONArray("organizations").let { it.put(it.get(0)) } }
        assertThrows(IllegalArgumentException::class.java) { NrwDirectory.parse(twice.toString()) }
        // Spaces, parentheses and the (0) trunk digit are dropped before building the tel link.
        assertEquals("tel:+49211123456", NrwDirectory.phoneURI("+49 (0)211 123456"))
        // Text around a number, a web address with user info and an email whose domain has no dot
        // each give null.
        assertEquals(listOf(null, null, null), listOf(NrwDirectory.phoneURI("call 0211"), NrwDirectory.safeWebURL("https://user@evil.example"), NrwDirectory.emailURI("a@b")))
    }

    @Test fun pilotLocationMatchesOnlyEngelskirchen() {
        // Matching works in any case with surrounding spaces, by postcode alone, and by the
        // Cyrillic spelling of the town.
        listOf("Engelskirchen" to "51766", " ENGELSKIRCHEN " to "", "" to "51766", "Энгельскирхен" to "").forEach { (city, postcode) ->
            assertEquals(PilotLocation.ARS, PilotLocation.resolveArs(city, postcode))
        }
        // A conflicting town or postcode outweighs the other field, and empty input matches
        // nothing.
        listOf("Köln" to "51766", "Engelskirchen" to "50667", "" to "").forEach { (city, postcode) ->
            assertNull(PilotLocation.resolveArs(city, postcode))
        }
        // Arabic-Indic digits become ASCII, the space is dropped and everything after the fifth
        // digit is cut.
        assertEquals("51766", normalizePostcodeInput("٥١ 766-99"))
    }
}
