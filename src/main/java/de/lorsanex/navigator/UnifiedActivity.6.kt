/*
 * Builds the tasks screen and the nearby-news screen from shared Compose state. The tasks screen
 * passes TasksBody the results of readTasks and readLanguage, plus callbacks that set the route,
 * add a task, or store an edited list through the preferences. The nearby screen shows the place
 * row, then the catalog's articles for the current place, each in a card that opens or shares its
 * source.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Opens the given route from the tasks list.
private class RouteSetter(private val routes: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        routes.value = value
    }
}

// Stores a changed tasks list.
private class TaskChange(private val preferences: SharedPreferences,
                         private val tasks: MutableState<List<SavedTask>>) : (List<SavedTask>) -> Unit {
    override fun invoke(value: List<SavedTask>) {
        writeTasks(preferences, tasks, value)
    }
}

@Composable
private fun tasksContent(
    routes: MutableState<String>,
    preferences: SharedPreferences,
    tasks: MutableState<List<SavedTask>>,
    language: MutableState<String>,
) {
    // Each callback is remembered, keyed on routes or preferences, so TasksBody gets the same
    // instances across recompositions until that key changes.
    TasksBody(readTasks(tasks), readLanguage(language), remember(routes) { RouteSetter(routes) }, remember(preferences) { { value: String -> addTask(tasks, preferences, value, null) } }, remember(preferences) { TaskChange(preferences, tasks) })
}

@Composable
private fun ColumnScope.nearbyContent(
    title: (String) -> String,
    dialog: MutableState<String>,
    catalog: NativeCatalog,
    place: MutableState<NativePlace?>,
    webUrl: MutableState<String?>,
    context: Context,
    language: MutableState<String>,
    tv: Boolean,
) {
    // With no place, or no municipality, the row shows the "city" text instead; tapping it sets
    // the dialog state to "place".
    NativeRow(readPlace(place)?.municipality ?: title("city"), "pin", remember(dialog) { { writeDialog(dialog, "place") } })
    val articles = catalog.articles(readPlace(place))
    // An empty list shows only the muted "noneLocalNews" text.
    if (articles.isEmpty()) Text(title("noneLocalNews"), color = NativeUi.muted)
    articles.forEach { article -> NativeCard { articleCard(article, webUrl, title, context, language, tv) } }
}

@Composable
private fun ColumnScope.articleCard(
    article: JSONObject,
    webUrl: MutableState<String?>,
    title: (String) -> String,
    context: Context,
    language: MutableState<String>,
    tv: Boolean,
) {
    Text(phrase(article, "title", readLanguage(language)), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(phrase(article, "summary", readLanguage(language)))
    // Keyed on webUrl and article, so each article keeps its own open-source callback.
    NativeRow(article.optString("sourceName"), "page", remember(webUrl, article) { { openUrl(webUrl, article.optString("source")) } })
    NativeRow(title("share"), "share", remember(context, article, language, tv) {
        {
            // readLanguage runs inside the lambda, so the shared title uses the language current
            // at tap time.
            nativeShare(context, phrase(article, "title", readLanguage(language)), article.optString("source"), readLanguage(language), tv)
        }
    })
}
