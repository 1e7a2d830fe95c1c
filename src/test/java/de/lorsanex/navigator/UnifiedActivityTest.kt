/*
 * Tests the unified root screen: a new user's walk through UnifiedActivity (onboarding language,
 * home, topic with its source link, navigator, category, situation, tasks, news, settings, family
 * and emergency), then the route-stack, web-address and task rules that walk rests on.
 */
package de.lorsanex.navigator

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedActivityTest {
    @get:Rule val compose = createAndroidComposeRule<UnifiedActivity>()

    private val prefs get() = compose.activity.getSharedPreferences("lorsanex", Context.MODE_PRIVATE)
    private fun tasks() = JSONArray(prefs.getString("unified_tasks", "[]"))
    private fun t(key: String) = NativeUi.text(key, "en")

    private fun SemanticsNodeInteraction.tap() { runCatching { performScrollTo() }; performClick(); compose.waitForIdle() }
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().tap()
    private fun back() = compose.onAllNodes(hasText(t("back")) and hasClickAction()).onLast().tap()
    private fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().assertExists()

    private fun chooseEnglish() = compose.onNode(hasAnyAncestor(isDialog()) and hasClickAction() and
        hasText(NativeUi.catalog.languages.first { it.getString("code") == "en" }.getString("name"))).tap()

    @Test fun newUserWalksThroughTheUnifiedApp() {
        val catalog = NativeUi.catalog
        // The first run asks for the language; choosing one saves it and ends onboarding.
        chooseEnglish()
        assertEquals("en", prefs.getString("language", null))
        assertTrue(prefs.getBoolean("onboarding", false))
        catalog.modules.forEach { shows(it.phrase("title", "en")) }
        catalog.topics.forEach { shows(it.phrase("title", "en")) }

        // A topic opens from home; saving it twice keeps one task, and its source opens the browser.
        val topic = catalog.topics.first { it.optString("source").isNotBlank() }
        tap(topic.phrase("title", "en"))
        tap(t("save")); tap(t("saved"))
        assertEquals(1, tasks().length())
        tap(topic.optString("sourceName").ifBlank { t("sources") })
        shows(t("externalBrowser"))
        back()
        back()

        // Tasks: the saved topic opens from its details row; a typed task is added, ticked and removed.
        tap(t("tasks"))
        tap(t("details"))
        shows(topic.phrase("summary", "en"))
        back()
        compose.onNode(hasSetTextAction()).performTextInput("Call the office")
        tap(t("addTask"))
        compose.onAllNodes(isToggleable()).onLast().tap()
        assertTrue(tasks().getJSONObject(1).getBoolean("done"))
        compose.onAllNodes(hasContentDescription(t("remove"))).onLast().tap()
        assertEquals(1, tasks().length())

        tap(t("news"))
        shows(t("noneLocalNews"))

        // Settings: large text, language and place dialogs, then the family and emergency pages.
        tap(t("settings"))
        compose.onNode(isToggleable()).tap()
        assertTrue(prefs.getBoolean("unified_large_text", false))
        compose.onNode(isToggleable()).tap()
        tap(t("language")); tap(t("close"))
        tap(t("city"))
        compose.onNode(hasSetTextAction()).performTextInput("51766")
        tap(t("find"))
        compose.waitUntil(5000) { compose.onAllNodesWithText("51766 · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("51766 · ", substring = true).tap()
        assertEquals("51766", prefs.getString("postcode", null))
        tap(t("family")); back()
        tap(t("emergency")); shows("112"); back()
    }

    @Test fun routeStackAndWebAddressRules() {
        val routes = mutableStateOf(arrayListOf("home"))
        lorsaNexAndroidBack(routes)
        lorsaNexAndroidOpen(routes, "navigator")
        lorsaNexAndroidOpen(routes, "navigator")
        lorsaNexAndroidOpen(routes, "category/x")
        assertEquals(listOf("home", "navigator", "category/x"), routes.value)
        repeat(3) { lorsaNexAndroidBack(routes) }
        assertEquals(listOf("home"), routes.value)

        val webUrl = mutableStateOf<String?>(null)
        listOf("http://example.org/", "https://user@example.org/", "https:///x", "tel:112").forEach { lorsaNexAndroidOpenUrl(webUrl, it) }
        assertEquals(null, webUrl.value)
        lorsaNexAndroidOpenUrl(webUrl, "https://example.org/a")
        assertEquals("https://example.org/a", webUrl.value)
    }

    @Test fun storedTasksComeBackOnTheNextStartAndOpenTheirRoute() {
        val catalog = NativeUi.catalog
        chooseEnglish()
        lorsaNexAndroidChangeTasks(prefs, mutableStateOf(emptyList()), listOf(SavedTask("1", "Browse", "navigator", true), SavedTask("2", "Call", null, false)))
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        tap(t("tasks"))
        shows("Browse"); shows("Call")
        // Only the task with a route offers its details row; it opens the navigator page, whose
        // categories list situations that open too, and its emergency row.
        assertEquals(1, compose.onAllNodesWithText(t("details")).fetchSemanticsNodes().size)
        tap(t("details"))
        val category = catalog.categories.first { it.getString("id") != "municipality" }
        tap(category.phrase("title", "en"))
        shows(category.phrase("question", "en"))
        val situation = values(category.optJSONArray("topicIds")).mapNotNull(catalog::situation)
            .first { catalog.module(it.optString("destination")) == null }
        tap(situation.phrase("title", "en"))
        back(); back()
        tap(t("emergency")); shows("112"); back(); back()
        shows("Browse")
    }
}
