/*
 * Tests places and the household: the postcode look-up on the shipped directory, the JSON round
 * trip of a chosen place, and how the family page reads, edits, adds and removes people in the
 * "unified_family" preference.
 */
package de.lorsanex.navigator

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The look-up test reads the shipped postcode directory through NativeLocations. Each family test
 * seeds the "unified_family" preference, sets NativeUi.catalog, shows NativeFamily and reads the
 * stored list back after its taps. Every tap waits for idle, so the preference is read only after
 * the screen has had time to save. People are compared as "role:name" strings.
 */
@RunWith(RobolectricTestRunner::class)
class NativePlacesTest {
    @get:Rule val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the same preferences file and key the family page writes, so the test sees exactly
     * what the screen saved.
     */
    private val prefs = context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE)

    /**
     * Formats each stored person as role:name, so a person without a name shows as "own:".
     */
    private fun stored() = JSONArray(prefs.getString("unified_family", "[]")).objects()
        .map { "${it.getString("role")}:${it.getString("name")}" }
    private fun tap(text: String) { compose.onNode(hasText(text)).performClick(); compose.waitForIdle() }

    private fun family(saved: String) {
        // Uses commit rather than apply so the value is written synchronously before the screen
        // reads it.
        prefs.edit().putString("unified_family", saved).commit()
        NativeUi.catalog = NativeCatalog.load(context)
        compose.setContent { NativeFamily("en", null, {}, {}) }
    }

    @Test fun postcodeLooksUpPlacesThatRoundTripThroughJson() {
        val locations = NativeLocations(context)
        // The postcode is trimmed, and single() fails the test if the directory returns no match
        // or several.
        val place = locations.places(" 51766 ").single()
        assertEquals("Engelskirchen" to "Oberbergischer Kreis", place.municipality to place.district)
        assertEquals(place, NativePlace.fromJson(JSONObject(place.toJson().toString())))
        // Both an unknown code and a malformed one give an empty list rather than an error.
        assertEquals(emptyList<NativePlace>(), locations.places("99999"))
        assertEquals(emptyList<NativePlace>(), locations.places("5176x"))
        // Without "plz" the place cannot be rebuilt, and fromJson throws.
        assertTrue(runCatching { NativePlace.fromJson(place.toJson().apply { remove("plz") }) }.isFailure)
    }

    @Test fun familyEditsAndRemovesAStoredPerson() {
        family("""[{"id":"own","role":"own","name":""},{"id":"p1","role":"child","name":""}]""")
        tap("Child")
        // The name is typed with surrounding spaces and stored trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  Lea ")
        tap("Done")
        assertEquals(listOf("own:", "child:Lea"), stored())
        tap("Lea")
        tap("Remove")
        assertEquals(listOf("own:"), stored())
    }

    @Test fun familyStartsWithMeWhenTheStoredListIsBrokenAndAddsAPerson() {
        // The stored list has no "own" entry and no role, so the screen starts over with only "Me"
        // and drops the broken person.
        family("""[{"id":"p1","name":"Lost"}]""")
        compose.onNode(hasText("Me")).assertExists()
        tap("Add a person")
        compose.onNode(hasSetTextAction()).performTextInput("Sam")
        tap("Parent")
        tap("Done")
        assertEquals(listOf("own:", "parent:Sam"), stored())
    }
}
