/*
 * Tests the unified catalog: the shipped assets load and every entry they list has text in each
 * language and a route, then the routing rules (free text, model replies, id order), news expiry
 * and place, postcode normalizing and the German fallback of localized fields.
 */
package de.lorsanex.navigator

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test reads a catalog loaded from the app's assets through the Robolectric application
 * context, and JUnit builds a new instance for every test, so each test gets its own load. The
 * news test also builds a small catalog from literal JSON so that expiry can be checked against
 * today's date. Routes are compared as plain strings such as "topic/…", "category/…" and
 * "situation/…", so a change in route naming shows up in these tests. No test here writes NativeUi
 * or preferences.
 */
@RunWith(RobolectricTestRunner::class)
class NativeCatalogTest {
    private val catalog = NativeCatalog.load(ApplicationProvider.getApplicationContext())

    /**
     * Parses the literal as a model reply and asks for routes in English, so each case in the
     * model-reply test differs only in its JSON.
     */
    private fun reply(json: String) = catalog.modelRoutes(JSONObject(json), "en")

    @Test fun shippedCatalogListsOnlyEntriesWithTextAndRoutes() {
        val codes = catalog.languages.map { it.getString("code") }
        // Pins both the set and the order of the shipped language codes: adding or reordering a
        // language fails this assertion.
        assertEquals(listOf("de", "es", "en", "fr", "uk", "ru", "ar"), codes)
        // Situations are a JSON object keyed by id, not a list, so its keys are walked and each is
        // mapped back to its object.
        val entries = catalog.modules + catalog.topics + catalog.categories +
            catalog.situations.keys().asSequence().map(catalog.situations::getJSONObject)
        for (entry in entries) for (lang in codes)
            // The message names the entry id and the language, so a failure points at the exact
            // missing title.
            assertTrue("${entry.optString("id")} $lang", entry.phrase("title", lang).isNotBlank())
        // Every topic id a category lists, plus the urgent ids, must resolve both to a route and
        // to a situation.
        val ids = catalog.categories.flatMap { it.optJSONArray("topicIds").values() } + catalog.urgent
        ids.forEach { assertTrue(it, catalog.routeId(it) != null && catalog.situation(it) != null) }
        assertEquals("Notfall", catalog.text("emergency", "de"))
        // An unknown key comes back as the key itself, not as null or empty.
        assertEquals("noSuchKey", catalog.text("noSuchKey", "en"))
    }

    @Test fun freeTextRoutesByEmergencyTermTitleOrSingleHint() {
        assertEquals("emergency", catalog.routeText("Notruf, bitte!", "de"))
        // The term matches inside a sentence but not as part of a longer word.
        assertNull(catalog.routeText("notrufnummer", "de"))
        // Spaces around the text are trimmed before a title matches.
        assertEquals("topic/pension", catalog.routeText("  Rente ", "de"))
        assertEquals("situation/benefits.wohngeld", catalog.routeText("I need housing benefit", "en"))
        // Two hints in one text are ambiguous and route nowhere.
        assertNull(catalog.routeText("wohngeld oder kindergeld", "de"))
        assertNull(catalog.routeText(" !? ", "de"))
    }

    @Test fun modelRepliesGiveRoutesOnlyWhenUnambiguous() {
        // A reply that still carries a locale gives no route, while a null locale (third case)
        // does not block the topic.
        assertEquals(emptyList<String>(), reply("""{"locale":"de","primaryTopicId":"pension"}"""))
        // Immediate urgency wins over the primary topic.
        assertEquals(listOf("emergency"), reply("""{"urgencyLevel":"immediate","primaryTopicId":"pension"}"""))
        assertEquals(listOf("topic/pension"), reply("""{"locale":null,"primaryTopicId":"pension"}"""))
        // An unknown topic id falls back to the target's intent.
        assertEquals(listOf("situation/benefits.kindergeld"),
            reply("""{"mode":"open","targets":[{"topic_id":"nope","intent":"kindergeld"}]}"""))
        assertEquals(listOf("doc", "topic/pension"),
            reply("""{"mode":"choose","targets":[{"topic_id":"letter"},{"topic_id":"pension"}]}"""))
        // In choose mode the second target here gives no route, so the whole list comes back empty
        // rather than partial.
        assertEquals(emptyList<String>(), reply("""{"mode":"choose","targets":[{"topic_id":"letter"},{"intent":"document"}]}"""))
        assertEquals(emptyList<String>(), reply("""{"mode":"open","targets":[{"topic_id":"nope"}]}"""))
        assertEquals(listOf("help"), reply("""{"status":"suggested","route_id":"help"}"""))
    }

    @Test fun routeIdPrefersFixedIdsThenModuleTopicCategorySituation() {
        assertEquals("emergency", catalog.routeId("health.emergency"))
        assertEquals("navigator", catalog.routeId("other"))
        assertEquals("med", catalog.routeId("med"))
        // The same id names a topic and a category: without a kind the topic wins, and passing
        // "category" selects the category.
        assertEquals("topic/municipality", catalog.routeId("municipality"))
        assertEquals("category/municipality", catalog.routeId("municipality", "category"))
        assertEquals("category/money", catalog.routeId("money"))
        assertEquals("situation/benefits.wohngeld", catalog.routeId("wohngeld"))
        assertNull(catalog.routeId("nope"))
    }

    @Test fun articlesKeepThePlacesUnexpiredNews() {
        val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
        val news = listOf("today" to "\"$today\"", "yesterday" to "\"${today.minusDays(1)}\"", "open" to "null")
            .joinToString(",") { (id, day) -> """{"id":"$id","municipality":"engelskirchen","lastDay":$day}""" }
        // The three items end today, yesterday and never. The fourth has no id and another
        // municipality, so the place filter drops it. The lowercase "engelskirchen" still matches
        // the place's "Engelskirchen".
        val small = NativeCatalog("""{"situations":{},"aliases":{},"news":[$news,{"municipality":"Köln"}]}""", "{}")
        val town = NativePlace("51766", "Engelskirchen", "Oberbergischer Kreis", 50.99, 7.42)
        assertEquals(listOf("today", "open"), small.articles(town).map { it.optString("id") })
        assertEquals(emptyList<JSONObject>(), small.articles(null))
        // Exactly one shipped news item applies to this place today, so this count changes
        // whenever the shipped news asset does.
        assertEquals(1, catalog.articles(town).size)
    }

    @Test fun postcodeAndPhraseNormalizeInput() {
        assertEquals("51766", NativeCatalog.postcode(" 51766 "))
        // Arabic-Indic digits are turned into ASCII digits.
        assertEquals("51766", NativeCatalog.postcode("٥١٧٦٦"))
        // Four digits, a letter, six digits and empty input all give null, so only exactly five
        // digits pass.
        listOf("5176", "5176a", "517660", "").forEach { assertNull(it, NativeCatalog.postcode(it)) }
        val field = JSONObject("""{"title":{"de":"Rente","en":" "}}""")
        // A blank translation counts as missing and falls back to German.
        assertEquals("Rente", field.phrase("title", "en"))
        assertEquals("Rente", phrase(field, "title", "fr"))
        // A missing field gives an empty string, not null.
        assertEquals("", field.phrase("summary", "de"))
    }
}
