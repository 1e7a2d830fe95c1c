/*
 * Composable helpers that draw the navigator's sections from JSON catalog data, sharing
 * MutableState holders for the route stack, language, place, dialog and saved tasks. Each section
 * reads the current state values while composing, so a change to one of them recomposes that
 * section. Row taps push a route through openRoute, and the place action sets the dialog state to
 * "place". Save actions store the active route as a task through addTask. Callbacks are wrapped in
 * remember so the same lambda is kept across recompositions.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Flips the large-text setting and persists the new value.
private fun toggleLargeText(preferences: SharedPreferences, large: MutableState<Boolean>) {
    // The state is flipped before saving, so the stored value always matches the value on screen.
    large.value = !large.value
    // apply() updates the in-memory preferences at once and writes them to disk in the background.
    preferences.edit().putBoolean("unified_large_text", large.value).apply()
}

@Composable
private fun ColumnScope.CategoryQuestion(category: JSONObject, language: MutableState<String>) {
    // Reading language.value here makes the question text recompose when the language changes.
    Text(phrase(category, "question", language.value))
}

@Composable
private fun TopicSection(
    topic: JSONObject?,
    routes: MutableState<ArrayList<String>>,
    onLink: (String) -> Unit,
    preferences: SharedPreferences,
    language: MutableState<String>,
    active: String,
    place: MutableState<NativePlace>,
    tasks: MutableState<List<SavedTask>>
) {
    // A null topic draws nothing.
    if (topic != null) {
        // The save callback is keyed on the language holder rather than its value, so it reads the
        // current language when tapped. The last argument is true once any saved task already has
        // the active route.
        TopicBody(
            topic,
            language.value,
            place.value,
            remember(routes) { { route: String -> openRoute(routes, route) } },
            onLink,
            remember(preferences, topic, language, active) {
                { addTask(tasks, preferences, phrase(topic, "title", language.value), active) }
            },
            tasks.value.any { it.route == active }
        )
    }
}

@Composable
private fun ModuleSection(
    module: String,
    dialog: MutableState<String>,
    onLink: (String) -> Unit,
    situation: JSONObject,
    language: MutableState<String>,
    place: MutableState<NativePlace>
) {
    // The place action only sets the dialog state and leaves the dialog itself to whatever reads
    // that state.
    ModuleBody(
        module,
        language.value,
        place.value,
        remember(dialog) { { dialog.value = "place" } },
        onLink,
        // A blank medical category means no specialty is preselected.
        situation.optString("medicalCategory").takeUnless { it.isBlank() }
    )
}

@Composable
private fun SituationSection(
    situation: JSONObject?,
    catalog: NativeCatalog,
    routes: MutableState<ArrayList<String>>,
    onLink: (String) -> Unit,
    preferences: SharedPreferences,
    language: MutableState<String>,
    active: String,
    tasks: MutableState<List<SavedTask>>
) {
    // As with topics, a null situation draws nothing, and saving uses the situation's title.
    if (situation != null) {
        SituationBody(
            catalog,
            situation,
            language.value,
            remember(routes) { { route: String -> openRoute(routes, route) } },
            onLink,
            remember(preferences, situation, language, active) {
                { addTask(tasks, preferences, phrase(situation, "title", language.value), active) }
            },
            tasks.value.any { it.route == active }
        )
    }
}

@Composable
private fun ColumnScope.HomeRows(
    title: (String) -> String,
    routes: MutableState<ArrayList<String>>,
    catalog: NativeCatalog,
    tasks: MutableState<List<SavedTask>>,
    language: MutableState<String>
) {
    // The emergency row always comes first and uses the danger color.
    NativeRow(
        title("emergency"),
        "phone",
        remember(routes) { { openRoute(routes, "emergency") } },
        color = NativeUi.danger
    )
    // Offer to resume only while at least one saved task is still open.
    if (tasks.value.any { !it.done }) {
        NativeRow(title("resume"), "tasks", remember(routes) { { openRoute(routes, "tasks") } })
    }
    // Each category's callback is remembered per id, so every row keeps its own target route.
    for (category in catalog.categories) {
        val id = category.getString("id")
        NativeRow(
            phrase(category, "title", language.value),
            category.optString("icon"),
            remember(routes, id) {
                {
                    // The municipality category is shown as a topic page instead of a category list.
                    openRoute(routes, if (id == "municipality") "topic/municipality" else "category/$id")
                }
            },
            phrase(category, "subtitle", language.value)
        )
    }
    // The !! throws if the catalog has no "help" module.
    val help = catalog.module("help")!!
    NativeRow(
        phrase(help, "title", language.value),
        "help",
        remember(routes) { { openRoute(routes, "help") } }
    )
}

@Composable
private fun ActiveModuleSection(
    active: String,
    dialog: MutableState<String>,
    onLink: (String) -> Unit,
    language: MutableState<String>,
    place: MutableState<NativePlace>
) {
    // Unlike ModuleSection, no medical category is passed here.
    ModuleBody(
        active,
        language.value,
        place.value,
        remember(dialog) { { dialog.value = "place" } },
        onLink
    )
}
