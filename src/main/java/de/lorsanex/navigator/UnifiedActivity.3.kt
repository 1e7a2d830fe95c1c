/*
 * Keeps the state of one app screen in Compose MutableState holders and persists parts of it in
 * SharedPreferences. Small read/write helpers wrap each holder, and the internal functions build
 * on them to change the route stack, the chosen place, the web URL and the saved task list. Task
 * and place changes are written to preferences at the same moment as the state. The composable at
 * the end shows NativeAppStatus for the current language and passes every holder on to
 * lorsaNexAndroidLambda28Part0.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import java.util.UUID

/**
 * Each read/write pair below gets or sets one MutableState holder, and a write makes composables
 * that read that holder recompose.
 */
private fun lorsaNexAndroidLambda4(languageDelegate: MutableState<String>): String = languageDelegate.value

private fun lorsaNexAndroidLambda5(languageDelegate: MutableState<String>, value: String) {
    languageDelegate.value = value
}

// Initial language: the preview language, else a saved language the catalog knows, else the system language.
private fun lorsaNexAndroidLambda3Part0(
    preview: String?,
    preferences: SharedPreferences,
    systemLanguage: String,
    catalog: NativeCatalog,
): MutableState<String> =
    mutableStateOf(
        preview
            ?: preferences.getString("language", null)
                ?.let { saved -> if (saved == "tr") "en" else saved }
                ?.takeIf { saved -> catalog.language(saved) != null }
            ?: systemLanguage
    )

private fun lorsaNexAndroidLambda7(largeDelegate: MutableState<Boolean>): Boolean = largeDelegate.value

private fun lorsaNexAndroidLambda8(largeDelegate: MutableState<Boolean>, value: Boolean) {
    largeDelegate.value = value
}

private fun lorsaNexAndroidLambda10(placeDelegate: MutableState<NativePlace>): NativePlace = placeDelegate.value

private fun lorsaNexAndroidLambda11(placeDelegate: MutableState<NativePlace>, value: NativePlace) {
    placeDelegate.value = value
}

private fun lorsaNexAndroidLambda13(routesDelegate: MutableState<ArrayList<String>>): ArrayList<String> =
    routesDelegate.value

private fun lorsaNexAndroidLambda14(routesDelegate: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    routesDelegate.value = value
}

private fun lorsaNexAndroidLambda16(dialogDelegate: MutableState<String>): String = dialogDelegate.value

private fun lorsaNexAndroidLambda17(dialogDelegate: MutableState<String>, value: String) {
    dialogDelegate.value = value
}

private fun lorsaNexAndroidLambda19(webUrlDelegate: MutableState<String>): String = webUrlDelegate.value

private fun lorsaNexAndroidLambda20(webUrlDelegate: MutableState<String>, value: String) {
    webUrlDelegate.value = value
}

private fun lorsaNexAndroidLambda22(tasksDelegate: MutableState<List<SavedTask>>): List<SavedTask> =
    tasksDelegate.value

private fun lorsaNexAndroidLambda23(tasksDelegate: MutableState<List<SavedTask>>, value: List<SavedTask>) {
    tasksDelegate.value = value
}

/**
 * Sets the state first, then stores the whole list, not a diff, so the saved copy always matches
 * the last list given here.
 */
internal fun lorsaNexAndroidChangeTasks(
    preferences: SharedPreferences,
    tasksDelegate: MutableState<List<SavedTask>>,
    updated: List<SavedTask>,
) {
    lorsaNexAndroidLambda23(tasksDelegate, updated)
    // Each task becomes one entry via encode, so two tasks give a JSON array of two entries under
    // "unified_tasks"; apply writes without blocking the caller.
    val data = JSONArray(updated.map { task -> task.encode() }).toString()
    preferences.edit().putString("unified_tasks", data).apply()
}

/**
 * Stores the full place as JSON and also its municipality and plz under separate keys, then resets
 * the dialog state to an empty string.
 */
internal fun lorsaNexAndroidSetPlace(
    preferences: SharedPreferences,
    placeDelegate: MutableState<NativePlace>,
    dialogDelegate: MutableState<String>,
    value: NativePlace,
) {
    lorsaNexAndroidLambda11(placeDelegate, value)
    preferences.edit()
        .putString("unified_place", value.toJson().toString())
        .putString("city", value.municipality)
        .putString("postcode", value.plz)
        .apply()
    lorsaNexAndroidLambda17(dialogDelegate, "")
}

// Pushes a route unless it is already on top of the stack.
internal fun lorsaNexAndroidOpen(routesDelegate: MutableState<ArrayList<String>>, route: String) {
    // last() throws on an empty list, so the stack must never be empty, which lorsaNexAndroidBack
    // preserves. For example, ["home"] plus "home" stays unchanged, while ["home"] plus "map"
    // becomes ["home","map"].
    if (route != lorsaNexAndroidLambda13(routesDelegate).last()) {
        // A new ArrayList is built instead of appending in place, because changing the same list
        // object would not write the state and would not trigger recomposition.
        lorsaNexAndroidLambda14(routesDelegate, ArrayList(lorsaNexAndroidLambda13(routesDelegate) + route))
    }
}

// Pops the top route, keeping at least one on the stack.
internal fun lorsaNexAndroidBack(routesDelegate: MutableState<ArrayList<String>>) {
    // For example, ["home","map"] becomes ["home"], but ["home"] stays as it is.
    if (lorsaNexAndroidLambda13(routesDelegate).size > 1) {
        lorsaNexAndroidLambda14(routesDelegate, ArrayList(lorsaNexAndroidLambda13(routesDelegate).dropLast(1)))
    }
}

/**
 * The value is stored only when safePublicUrl returns non-null, and the stored value is the given
 * string, not the result of that call; rejected values are dropped silently.
 */
internal fun lorsaNexAndroidOpenUrl(webUrlDelegate: MutableState<String>, value: String) {
    if (safePublicUrl(value) != null) {
        lorsaNexAndroidLambda20(webUrlDelegate, value)
    }
}

// Adds a task; a task with a route is skipped when one with the same route already exists.
private fun lorsaNexAndroidAdd(
    tasksDelegate: MutableState<List<SavedTask>>,
    preferences: SharedPreferences,
    title: String,
    route: String?,
) {
    // Tasks without a route are always added, so equal titles can repeat; only the route is
    // checked for duplicates.
    if (route != null && lorsaNexAndroidLambda22(tasksDelegate).any { task -> task.route == route }) return
    // The new task gets a random UUID string as its id and false as its last argument, and it is
    // appended after the existing tasks.
    lorsaNexAndroidChangeTasks(
        preferences,
        tasksDelegate,
        lorsaNexAndroidLambda22(tasksDelegate) + SavedTask(UUID.randomUUID().toString(), title, route, false),
    )
}

@Composable
internal fun lorsaNexAndroidLambda28(
    languageDelegate: MutableState<String>,
    catalog: NativeCatalog,
    dialogDelegate: MutableState<String>,
    preferences: SharedPreferences,
    locations: NativeLocations,
    webUrlDelegate: MutableState<String>,
    tv: Boolean,
    active: String,
    routesDelegate: MutableState<ArrayList<String>>,
    largeDelegate: MutableState<Boolean>,
    title: (String) -> Unit,
    placeDelegate: MutableState<NativePlace>,
    tasksDelegate: MutableState<List<SavedTask>>,
    context: Context,
) {
    // Reading the language here makes this composable recompose whenever the language holder
    // changes.
    NativeAppStatus(lorsaNexAndroidLambda4(languageDelegate)) {
        lorsaNexAndroidLambda28Part0(
            catalog,
            dialogDelegate,
            languageDelegate,
            preferences,
            locations,
            webUrlDelegate,
            tv,
            active,
            routesDelegate,
            largeDelegate,
            title,
            placeDelegate,
            tasksDelegate,
            context,
        )
    }
}
