/*
 * Hosts the whole Compose UI: onCreate detects a TV device, loads the native catalog, picks an
 * optional test locale, then composes LorsaNexAndroid under a TV flag and a light theme from
 * NativeUi colors.
 */
package de.lorsanex.navigator

import android.app.Activity
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UnifiedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0), navigationBarStyle = SystemBarStyle.light(0, 0))
        // Either the leanback feature or a television UI mode counts as TV; a missing
        // UiModeManager makes that second check false.
        val tv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val catalog = NativeCatalog.load(this)
        // Assigned before setContent, so it is already set when composition starts.
        NativeUi.catalog = catalog
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // Only debuggable builds read the extra, and only a locale that catalog.language accepts
        // is kept; otherwise null.
        val preview = if (debug) intent.getStringExtra("lorsanex_test_locale")?.takeIf { catalog.language(it) != null } else null
        setContent {
            CompositionLocalProvider(LocalNativeTv provides tv) {
                MaterialTheme(colorScheme = lightColorScheme(primary = NativeUi.brand, onPrimary = NativeUi.surface, background = NativeUi.background, onBackground = NativeUi.ink, surface = NativeUi.surface, onSurface = NativeUi.ink, outline = NativeUi.line, surfaceVariant = NativeUi.mint, secondaryContainer = NativeUi.mint, onSecondaryContainer = NativeUi.ink, error = NativeUi.danger)) {
                    LorsaNexAndroid(catalog, preview)
                }
            }
        }
    }
}

/*
 * Builds the app's single root screen in Compose. It restores language, text size, place, task
 * list, route stack and onboarding dialog from the "lorsanex" shared preferences, then shows the
 * app-status gate and, inside it, the main screen for the current route. The route stack is a list
 * of strings whose last entry is shown. The tabs always reset it to one entry. Callbacks passed to
 * the child screens write their changes straight back to the same preferences.
 */
/**
 * A non-null preview overrides the stored language and suppresses the onboarding dialog.
 */
@Composable fun LorsaNexAndroid(catalog: NativeCatalog, preview: String?) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    val prefs = remember { context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE) }
    val locations = remember { NativeLocations(context.applicationContext) }
    // The device language is used only if the catalog knows it. For example, a device set to "fr"
    // with no "fr" entry falls back to "de".
    val systemLanguage = Locale.getDefault().language.takeIf { catalog.language(it) != null } ?: "de"
    val languageState = rememberSaveable { lorsaNexAndroidInitialLanguage(preview, prefs, systemLanguage, catalog) }
    val language by languageState
    val largeState = rememberSaveable { mutableStateOf(prefs.getBoolean("unified_large_text", false)) }
    val largeText by largeState
    // Uses remember rather than rememberSaveable, so a fresh composition re-reads the stored JSON.
    // Malformed JSON yields null through runCatching.
    val placeState = remember {
        mutableStateOf(
            prefs.getString("unified_place", null)?.let { runCatching { NativePlace.fromJson(org.json.JSONObject(it)) }.getOrNull() }
        )
    }
    var place by placeState
    // The stack never becomes empty: back() pops only above one entry, and every replacement holds
    // at least one route.
    val routesState = rememberSaveable { mutableStateOf(arrayListOf("home")) }
    var routes by routesState
    // An empty string means no dialog. Onboarding starts with the language picker until the
    // "onboarding" flag is set.
    val dialogState = rememberSaveable { mutableStateOf(if (preview == null && !prefs.getBoolean("onboarding", false)) "language" else "") }
    var dialog by dialogState
    val webUrlState = rememberSaveable { mutableStateOf<String?>(null) }
    val webUrl by webUrlState
    // Any parse error in the stored array discards the whole list. A blank route becomes null.
    val tasksState = remember { mutableStateOf(runCatching {
        val array = org.json.JSONArray(prefs.getString("unified_tasks", "[]"))
        array.objects().map { SavedTask(it.getString("id"), it.getString("title"), it.optString("route").ifBlank { null }, it.optBoolean("done")) }
    }.getOrElse { emptyList() }) }

    // Without a saved place, pick one from the saved postcode, preferring the saved town.
    LaunchedEffect(Unit) {
        // A place that was already restored skips the postcode lookup entirely.
        if (place != null) return@LaunchedEffect
        val postcode = prefs.getString("postcode", "") ?: ""
        val city = prefs.getString("city", "") ?: ""
        // The lookup runs only when NativeCatalog.postcode accepts the saved postcode, so an empty
        // default stops here.
        if (NativeCatalog.postcode(postcode) == null) return@LaunchedEffect
        val found = withContext(Dispatchers.IO) { locations.places(postcode) }
        // Place is checked again because the user may pick one while the IO lookup runs. A saved
        // city "Köln" matches municipality "köln"; otherwise the first result is used, and an
        // empty result leaves place null.
        if (place == null) place = found.firstOrNull { it.municipality.equals(city, ignoreCase = true) } ?: found.firstOrNull()
    }

    // Assigns a new list rather than mutating the old one, so the state object changes and
    // triggers recomposition.
    fun back() { if (routes.size > 1) routes = ArrayList(routes.dropLast(1)) }

    // The handler is active only without a web view and when there is a dialog or a deeper route.
    // A dialog is closed before any route is popped.
    BackHandler(webUrl == null && (routes.size > 1 || dialog.isNotEmpty())) {
        if (dialog.isNotEmpty()) dialog = "" else back()
    }
    // Arabic switches to right-to-left layout. The font scale is doubled for large text, or
    // multiplied by 1.12 on TV. For example, a base scale of 1.0 becomes 2.0 with large text, or
    // 1.12 on TV.
    val baseDensity = LocalDensity.current
    val route = routes.last()
    val title = { key: String -> NativeUi.text(key, language) }
    CompositionLocalProvider(
        LocalLayoutDirection provides if (language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * if (largeText) 2f else if (tv) 1.12f else 1f)
    ) {
        lorsaNexAndroidContent(languageState, catalog, dialogState, prefs, locations, webUrlState, tv, route, routesState, largeState, title, placeState, tasksState, context)
    }
}

/*
 * Keeps the state of one app screen in Compose MutableState holders and persists parts of it in
 * SharedPreferences. Small read/write helpers wrap each holder, and the internal functions build
 * on them to change the route stack, the chosen place, the web URL and the saved task list. Task
 * and place changes are written to preferences at the same moment as the state. The composable at
 * the end shows NativeAppStatus for the current language and passes every holder on to
 * lorsaNexAndroidMainScreen.
 */
/**
 * Each read/write pair below gets or sets one MutableState holder, and a write makes composables
 * that read that holder recompose.
 */
private fun lorsaNexAndroidLanguage(languageDelegate: MutableState<String>): String = languageDelegate.value

private fun lorsaNexAndroidWriteLanguage(languageDelegate: MutableState<String>, value: String) {
    languageDelegate.value = value
}

// Initial language: the preview language, else a saved language the catalog knows, else the system language.
private fun lorsaNexAndroidInitialLanguage(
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

private fun lorsaNexAndroidLargeText(largeDelegate: MutableState<Boolean>): Boolean = largeDelegate.value

private fun lorsaNexAndroidWriteLargeText(largeDelegate: MutableState<Boolean>, value: Boolean) {
    largeDelegate.value = value
}

private fun lorsaNexAndroidPlace(placeDelegate: MutableState<NativePlace?>): NativePlace? = placeDelegate.value

private fun lorsaNexAndroidWritePlace(placeDelegate: MutableState<NativePlace?>, value: NativePlace?) {
    placeDelegate.value = value
}

private fun lorsaNexAndroidRoutes(routesDelegate: MutableState<ArrayList<String>>): ArrayList<String> =
    routesDelegate.value

private fun lorsaNexAndroidWriteRoutes(routesDelegate: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    routesDelegate.value = value
}

private fun lorsaNexAndroidDialog(dialogDelegate: MutableState<String>): String = dialogDelegate.value

private fun lorsaNexAndroidWriteDialog(dialogDelegate: MutableState<String>, value: String) {
    dialogDelegate.value = value
}

private fun lorsaNexAndroidWebUrl(webUrlDelegate: MutableState<String?>): String? = webUrlDelegate.value

private fun lorsaNexAndroidWriteWebUrl(webUrlDelegate: MutableState<String?>, value: String?) {
    webUrlDelegate.value = value
}

private fun lorsaNexAndroidTasks(tasksDelegate: MutableState<List<SavedTask>>): List<SavedTask> =
    tasksDelegate.value

private fun lorsaNexAndroidWriteTasks(tasksDelegate: MutableState<List<SavedTask>>, value: List<SavedTask>) {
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
    lorsaNexAndroidWriteTasks(tasksDelegate, updated)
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
    placeDelegate: MutableState<NativePlace?>,
    dialogDelegate: MutableState<String>,
    value: NativePlace,
) {
    lorsaNexAndroidWritePlace(placeDelegate, value)
    preferences.edit()
        .putString("unified_place", value.toJson().toString())
        .putString("city", value.municipality)
        .putString("postcode", value.plz)
        .apply()
    lorsaNexAndroidWriteDialog(dialogDelegate, "")
}

// Pushes a route unless it is already on top of the stack.
internal fun lorsaNexAndroidOpen(routesDelegate: MutableState<ArrayList<String>>, route: String) {
    // last() throws on an empty list, so the stack must never be empty, which lorsaNexAndroidBack
    // preserves. For example, ["home"] plus "home" stays unchanged, while ["home"] plus "map"
    // becomes ["home","map"].
    if (route != lorsaNexAndroidRoutes(routesDelegate).last()) {
        // A new ArrayList is built instead of appending in place, because changing the same list
        // object would not write the state and would not trigger recomposition.
        lorsaNexAndroidWriteRoutes(routesDelegate, ArrayList(lorsaNexAndroidRoutes(routesDelegate) + route))
    }
}

// Pops the top route, keeping at least one on the stack.
internal fun lorsaNexAndroidBack(routesDelegate: MutableState<ArrayList<String>>) {
    // For example, ["home","map"] becomes ["home"], but ["home"] stays as it is.
    if (lorsaNexAndroidRoutes(routesDelegate).size > 1) {
        lorsaNexAndroidWriteRoutes(routesDelegate, ArrayList(lorsaNexAndroidRoutes(routesDelegate).dropLast(1)))
    }
}

/**
 * The value is stored only when safePublicUrl returns non-null, and the stored value is the given
 * string, not the result of that call; rejected values are dropped silently.
 */
internal fun lorsaNexAndroidOpenUrl(webUrlDelegate: MutableState<String?>, value: String) {
    if (safePublicUrl(value) != null) {
        lorsaNexAndroidWriteWebUrl(webUrlDelegate, value)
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
    if (route != null && lorsaNexAndroidTasks(tasksDelegate).any { task -> task.route == route }) return
    // The new task gets a random UUID string as its id and false as its last argument, and it is
    // appended after the existing tasks.
    lorsaNexAndroidChangeTasks(
        preferences,
        tasksDelegate,
        lorsaNexAndroidTasks(tasksDelegate) + SavedTask(UUID.randomUUID().toString(), title, route, false),
    )
}

@Composable
internal fun lorsaNexAndroidContent(
    languageDelegate: MutableState<String>,
    catalog: NativeCatalog,
    dialogDelegate: MutableState<String>,
    preferences: SharedPreferences,
    locations: NativeLocations,
    webUrlDelegate: MutableState<String?>,
    tv: Boolean,
    active: String,
    routesDelegate: MutableState<ArrayList<String>>,
    largeDelegate: MutableState<Boolean>,
    title: (String) -> String,
    placeDelegate: MutableState<NativePlace?>,
    tasksDelegate: MutableState<List<SavedTask>>,
    context: Context,
) {
    // Reading the language here makes this composable recompose whenever the language holder
    // changes.
    NativeAppStatus(lorsaNexAndroidLanguage(languageDelegate)) {
        lorsaNexAndroidMainScreen(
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

/*
 * Draws one whole screen for the route string `active`, using state holders that the caller owns
 * and passes in. Each page helper gets lambdas that write back into those holders. Changing
 * routesState or another holder recomposes this function with new values. The body is a column
 * with an optional top tab row, a content box whose page is chosen by testing `active` against
 * fixed names and prefixes, and an optional bottom tab row. After the column, overlay dialogs
 * appear when webUrlState holds a URL or dialogState holds "language" or "place".
 */
// Main screen: tabs on top for TV, the active page, tabs at the bottom otherwise,
// followed by the web, language and place dialogs when they are open.
@Composable
private fun lorsaNexAndroidMainScreen(
    catalog: NativeCatalog,
    dialogState: MutableState<String>,
    languageState: MutableState<String>,
    preferences: SharedPreferences,
    locations: NativeLocations,
    webUrlState: MutableState<String?>,
    tv: Boolean,
    active: String,
    routesState: MutableState<ArrayList<String>>,
    largeState: MutableState<Boolean>,
    title: (String) -> String,
    placeState: MutableState<NativePlace?>,
    tasksState: MutableState<List<SavedTask>>,
    context: Context
) {
    // The background is applied before safeDrawingPadding and imePadding, so the colour fills the
    // area behind the system bars and the keyboard while the content is inset from them.
    Column(
        Modifier.fillMaxSize().background(NativeUi.background).safeDrawingPadding().imePadding()
    ) {
        // Built once per composition and handed to the topic, situation, module and other pages,
        // so every link they raise goes through lorsaNexAndroidOpenUrl with the same webUrlState.
        val openLink: (String) -> Unit = { url -> lorsaNexAndroidOpenUrl(webUrlState, url) }
        // On TV the tabs sit above the content; choosing a tab passes a fresh list holding only
        // that tab's id to lorsaNexAndroidWriteRoutes along with routesState.
        if (tv) {
            NativeTabs(active, lorsaNexAndroidLanguage(languageState), true, { lorsaNexAndroidWriteRoutes(routesState, arrayListOf(it)) })
        }
        // weight(1f) gives this box all the height the tab rows leave over, so the tabs keep their
        // place whatever page is shown.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Keying on `active` throws away remembered state from the previous page each time the
            // route changes, so one page's local state is never reused by another.
            key(active) {
                // Branch order matters: "navigator" is tested before the generic module lookup, so
                // it gets its own page even if the catalog also has a module with that id; a route
                // matching no branch leaves the box empty.
                if (active == "home") {
                    NativeHome(
                        catalog,
                        lorsaNexAndroidLanguage(languageState),
                        lorsaNexAndroidPlace(placeState),
                        lorsaNexAndroidLargeText(largeState),
                        lorsaNexAndroidTasks(tasksState).any { task -> !task.done },
                        // Home hands on module ids, topic ids, "tasks" and the assistant's full
                        // routes; routeId turns a topic id into its "topic/…" route.
                        { lorsaNexAndroidOpen(routesState, catalog.routeId(it) ?: it) },
                        { lorsaNexAndroidWriteDialog(dialogState, "language") },
                        { lorsaNexAndroidWriteDialog(dialogState, "place") },
                        { toggleLargeText(preferences, largeState) }
                    )
                } else if (active.startsWith("category/")) {
                    // substringAfter('/') keeps everything after the first slash, so
                    // "category/a/b" looks up "a/b"; an unknown id gives a null category, and the
                    // page still opens with an empty title and no body.
                    val category = catalog.category(active.substringAfter('/'))
                    val pageTitle = if (category != null) phrase(category, "title", lorsaNexAndroidLanguage(languageState)) else ""
                    NativePage(pageTitle, lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        ScrollBody {
                            if (category != null) {
                                NativeCard(NativeUi.mint) {
                                    CategoryQuestion(category, languageState)
                                }
                                // A topic id becomes a row only when catalog.situation resolves
                                // it; the route id is looked up when the row is tapped, and a null
                                // route makes the tap do nothing.
                                for (topicId in values(category.optJSONArray("topicIds"))) {
                                    val situation = catalog.situation(topicId)
                                    if (situation != null) {
                                        NativeRow(
                                            phrase(situation, "title", lorsaNexAndroidLanguage(languageState)),
                                            "navigator",
                                            {
                                                val route = catalog.routeId(topicId)
                                                if (route != null) lorsaNexAndroidOpen(routesState, route)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else if (active.startsWith("topic/")) {
                    // A null topic is still passed to TopicSection, so that
                    // helper must handle the missing case under an empty title.
                    val topic = catalog.topic(active.substringAfter('/'))
                    val pageTitle = if (topic != null) phrase(topic, "title", lorsaNexAndroidLanguage(languageState)) else ""
                    NativePage(pageTitle, lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        TopicSection(topic, routesState, openLink, preferences, languageState, active, placeState, tasksState)
                    }
                } else if (active.startsWith("situation/")) {
                    val situation = catalog.situation(active.substringAfter('/'))
                    // A situation whose destination is a known module shows that module's page.
                    val destination: String? = situation?.optString("destination")?.takeIf { catalog.module(it) != null }
                    if (situation != null && destination != null) {
                        NativePage(phrase(situation, "title", lorsaNexAndroidLanguage(languageState)), lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                            ModuleSection(destination, dialogState, openLink, situation, languageState, placeState)
                        }
                    } else {
                        // Here the situation itself may be null, and it is passed as it is,
                        // together with the catalog, to the fallback page helper.
                        val pageTitle = if (situation != null) phrase(situation, "title", lorsaNexAndroidLanguage(languageState)) else ""
                        NativePage(pageTitle, lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                            SituationSection(situation, catalog, routesState, openLink, preferences, languageState, active, tasksState)
                        }
                    }
                } else if (active == "navigator") {
                    // The title comes from a module stored under the id "navigator" if one exists;
                    // without one the title is empty but the list page still renders.
                    val module = catalog.module(active)
                    val pageTitle = if (module != null) phrase(module, "title", lorsaNexAndroidLanguage(languageState)) else ""
                    NativePage(pageTitle, lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        ScrollBody {
                            HomeRows(title, routesState, catalog, tasksState, languageState)
                        }
                    }
                } else if (catalog.module(active) != null) {
                    // The `!!` relies on the lookup in the condition just above having returned
                    // non-null for the same id; the catalog is queried twice.
                    val module = catalog.module(active)!!
                    NativePage(phrase(module, "title", lorsaNexAndroidLanguage(languageState)), lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        ActiveModuleSection(active, dialogState, openLink, languageState, placeState)
                    }
                } else if (active == "tasks") {
                    // A back action is given only when the list from lorsaNexAndroidRoutes has
                    // more than one entry: with one entry the result is null and NativePage gets
                    // no back handler; with two or more, back calls lorsaNexAndroidBack.
                    val back: (() -> Unit)? = if (lorsaNexAndroidRoutes(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(title("tasks"), lorsaNexAndroidLanguage(languageState), back) {
                        tasksContent(routesState, preferences, tasksState, languageState)
                    }
                } else if (active == "news") {
                    val back: (() -> Unit)? = if (lorsaNexAndroidRoutes(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(title("news"), lorsaNexAndroidLanguage(languageState), back) {
                        ScrollBody {
                            // Besides the shared state, the news page also receives the Android
                            // context and the tv flag.
                            nearbyContent(title, dialogState, catalog, placeState, webUrlState, context, languageState, tv)
                        }
                    }
                } else if (active == "settings") {
                    val back: (() -> Unit)? = if (lorsaNexAndroidRoutes(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(title("settings"), lorsaNexAndroidLanguage(languageState), back) {
                        ScrollBody {
                            // The settings page is the only page here that receives preferences,
                            // largeState and webUrlState together.
                            SettingsContent(title, dialogState, catalog, routesState, webUrlState, languageState, placeState, largeState, preferences)
                        }
                    }
                } else if (active == "emergency") {
                    // Unlike tasks, news and settings, emergency and family always get a back
                    // action, whatever the size of the route list.
                    NativePage(title("emergency"), lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        EmergencySection(catalog, routesState, languageState)
                    }
                } else if (active == "family") {
                    NativePage(title("family"), lorsaNexAndroidLanguage(languageState), { lorsaNexAndroidBack(routesState) }) {
                        FamilySection(dialogState, languageState, placeState)
                    }
                }
            }
        }
        // Without TV the tabs sit below the content and use the same route callback as the top
        // row.
        if (!tv) {
            NativeTabs(active, lorsaNexAndroidLanguage(languageState), false, { lorsaNexAndroidWriteRoutes(routesState, arrayListOf(it)) })
        }
    }
    // The web dialog shows whenever webUrlState is non-null; dismissing it writes null back.
    // Turning off the platform default width lets it use the full width, and
    // decorFitsSystemWindows = false lets its content draw behind the system bars.
    lorsaNexAndroidWebUrl(webUrlState)?.let { url ->
        Dialog(
            onDismissRequest = { lorsaNexAndroidWriteWebUrl(webUrlState, null) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            BrowserContent(url, webUrlState, languageState)
        }
    }
    // Because dialogState is one string, at most one of the language and place dialogs is open at
    // a time, and writing "" closes either.
    if (lorsaNexAndroidDialog(dialogState) == "language") {
        LanguageDialog(
            lorsaNexAndroidLanguage(languageState),
            catalog,
            { lorsaNexAndroidWriteDialog(dialogState, "") },
            { onLanguageChosen(preferences, languageState, dialogState, it) }
        )
    }
    // Choosing a place passes preferences, placeState and dialogState to
    // lorsaNexAndroidSetPlace, which receives everything it needs to store the choice and close
    // the dialog.
    if (lorsaNexAndroidDialog(dialogState) == "place") {
        PlaceDialog(
            locations,
            lorsaNexAndroidLanguage(languageState),
            lorsaNexAndroidPlace(placeState),
            { lorsaNexAndroidWriteDialog(dialogState, "") },
            { lorsaNexAndroidSetPlace(preferences, placeState, dialogState, it) }
        )
    }
}

/*
 * Composable helpers that draw the navigator's sections from JSON catalog data, sharing
 * MutableState holders for the route stack, language, place, dialog and saved tasks. Each section
 * reads the current state values while composing, so a change to one of them recomposes that
 * section. Row taps push a route through lorsaNexAndroidOpen, and the place action sets the dialog state to
 * "place". Save actions store the active route as a task through lorsaNexAndroidAdd. Callbacks are wrapped in
 * remember so the same lambda is kept across recompositions.
 */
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
    place: MutableState<NativePlace?>,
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
            remember(routes) { { route: String -> lorsaNexAndroidOpen(routes, route) } },
            onLink,
            remember(preferences, topic, language, active) {
                { lorsaNexAndroidAdd(tasks, preferences, phrase(topic, "title", language.value), active) }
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
    place: MutableState<NativePlace?>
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
            remember(routes) { { route: String -> lorsaNexAndroidOpen(routes, route) } },
            onLink,
            remember(preferences, situation, language, active) {
                { lorsaNexAndroidAdd(tasks, preferences, phrase(situation, "title", language.value), active) }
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
        remember(routes) { { lorsaNexAndroidOpen(routes, "emergency") } },
        color = NativeUi.danger
    )
    // Offer to resume only while at least one saved task is still open.
    if (tasks.value.any { !it.done }) {
        NativeRow(title("resume"), "tasks", remember(routes) { { lorsaNexAndroidOpen(routes, "tasks") } })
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
                    lorsaNexAndroidOpen(routes, if (id == "municipality") "topic/municipality" else "category/$id")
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
        remember(routes) { { lorsaNexAndroidOpen(routes, "help") } }
    )
}

@Composable
private fun ActiveModuleSection(
    active: String,
    dialog: MutableState<String>,
    onLink: (String) -> Unit,
    language: MutableState<String>,
    place: MutableState<NativePlace?>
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

/*
 * Builds the tasks screen and the nearby-news screen from shared Compose state. The tasks screen
 * passes TasksBody the results of lorsaNexAndroidTasks and lorsaNexAndroidLanguage, plus callbacks that set the route,
 * add a task, or store an edited list through the preferences. The nearby screen shows the place
 * row, then the catalog's articles for the current place, each in a card that opens or shares its
 * source.
 */
// Opens the given route from the tasks list.
private class RouteSetter(private val routes: MutableState<ArrayList<String>>) : (String) -> Unit {
    override fun invoke(value: String) {
        lorsaNexAndroidOpen(routes, value)
    }
}

// Stores a changed tasks list.
private class TaskChange(private val preferences: SharedPreferences,
                         private val tasks: MutableState<List<SavedTask>>) : (List<SavedTask>) -> Unit {
    override fun invoke(value: List<SavedTask>) {
        lorsaNexAndroidChangeTasks(preferences, tasks, value)
    }
}

@Composable
private fun tasksContent(
    routes: MutableState<ArrayList<String>>,
    preferences: SharedPreferences,
    tasks: MutableState<List<SavedTask>>,
    language: MutableState<String>,
) {
    // Each callback is remembered, keyed on routes or preferences, so TasksBody gets the same
    // instances across recompositions until that key changes.
    TasksBody(lorsaNexAndroidTasks(tasks), lorsaNexAndroidLanguage(language), remember(routes) { RouteSetter(routes) }, remember(preferences) { { value: String -> lorsaNexAndroidAdd(tasks, preferences, value, null) } }, remember(preferences) { TaskChange(preferences, tasks) })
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
    NativeRow(lorsaNexAndroidPlace(place)?.municipality ?: title("city"), "pin", remember(dialog) { { lorsaNexAndroidWriteDialog(dialog, "place") } })
    val articles = catalog.articles(lorsaNexAndroidPlace(place))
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
    Text(phrase(article, "title", lorsaNexAndroidLanguage(language)), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(phrase(article, "summary", lorsaNexAndroidLanguage(language)))
    // Keyed on webUrl and article, so each article keeps its own open-source callback.
    NativeRow(article.optString("sourceName"), "page", remember(webUrl, article) { { lorsaNexAndroidOpenUrl(webUrl, article.optString("source")) } })
    NativeRow(title("share"), "share", remember(context, article, language, tv) {
        {
            // lorsaNexAndroidLanguage runs inside the lambda, so the shared title uses the language current
            // at tap time.
            nativeShare(context, phrase(article, "title", lorsaNexAndroidLanguage(language)), article.optString("source"), lorsaNexAndroidLanguage(language), tv)
        }
    })
}

/*
 * Draws the settings, emergency and family sections from state the caller owns and shares with
 * them. None of them navigates or shows a dialog itself. A tap only writes a value: a dialog key
 * into dialog, a route through lorsaNexAndroidOpen into routes, or a page address through
 * lorsaNexAndroidOpenUrl into webUrl. The large text switch is the one control that also saves what it changes.
 */
// Settings rows: language, place, family, large text toggle, emergency and the legal pages.
@Composable
private fun ColumnScope.SettingsContent(
    title: (String) -> String,
    dialog: MutableState<String>,
    catalog: NativeCatalog,
    routes: MutableState<ArrayList<String>>,
    webUrl: MutableState<String?>,
    language: MutableState<String>,
    place: MutableState<NativePlace?>,
    large: MutableState<Boolean>,
    preferences: SharedPreferences,
) {
    // The subtitle is null when the catalog has no entry for the current language code.
    NativeRow(title("language"), "globe", { dialog.value = "language" }, catalog.language(language.value)?.optString("name"))
    // With no place chosen, the title falls back to the localised "city" label and the subtitle is
    // null.
    NativeRow(place.value?.municipality ?: title("city"), "pin", { dialog.value = "place" }, place.value?.plz)
    NativeRow(title("family"), "users", { lorsaNexAndroidOpen(routes, "family") })
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take the free width, so the switch sits at the end of the row.
        Text(title("largeText"), Modifier.weight(1f))
        Switch(large.value, {
            // The state is set first so the switch and text size update at once; apply() saves in
            // the background.
            large.value = it
            // The choice is kept across launches.
            preferences.edit().putBoolean("unified_large_text", it).apply()
        })
    }
    NativeRow(title("emergency"), "phone", { lorsaNexAndroidOpen(routes, "emergency") }, color = NativeUi.danger)
    NativeCard { Text(title("phonePrivacy")) }
    // The legal pages go to webUrl rather than onto the route stack.
    NativeRow(title("privacy"), "page", { lorsaNexAndroidOpenUrl(webUrl, "https://app.example/datenschutz/") })
    NativeRow(title("legal"), "page", { lorsaNexAndroidOpenUrl(webUrl, "https://app.example/impressum/") })
}

// Emergency section; links inside it open further routes.
@Composable
private fun EmergencySection(
    catalog: NativeCatalog,
    routes: MutableState<ArrayList<String>>,
    language: MutableState<String>,
) {
    // Reading language.value here makes the section redraw when the language changes.
    EmergencyBody(catalog, language.value) { lorsaNexAndroidOpen(routes, it) }
}

// Family section; its language and place buttons open the matching dialogs.
@Composable
private fun FamilySection(
    dialog: MutableState<String>,
    language: MutableState<String>,
    place: MutableState<NativePlace?>,
) {
    // The two buttons reuse the same dialog keys as the settings rows, so they open the same
    // dialogs.
    NativeFamily(language.value, place.value, { dialog.value = "language" }, { dialog.value = "place" })
}

/*
 * Composable helpers and a handler for the activity's UI. The browser view is driven by shared
 * MutableState values, and closing it sets the URL state to null. Choosing a language updates the
 * language state, saves it to SharedPreferences and resets the dialog state. Module names are
 * routed to either media or directory screens.
 */
@Composable
private fun BrowserContent(
    url: String,
    webUrl: MutableState<String?>,
    language: MutableState<String>,
) {
    Box(
        Modifier.fillMaxSize().background(NativeUi.background).safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keying on url discards this subtree's remembered state whenever the URL changes, so the
        // browser starts fresh instead of keeping the previous page's state.
        key(url) {
            val lang = language.value
            // Closing the browser clears the URL.
            val back = remember(webUrl) { { webUrl.value = null } }
            NativeBrowser(url, lang, back)
        }
    }
}

private fun onLanguageChosen(
    prefs: SharedPreferences,
    language: MutableState<String>,
    langDialog: MutableState<String>,
    code: String,
) {
    language.value = code
    // Save language and mark onboarding complete in one edit.
    prefs.edit().putString("language", code).putBoolean("onboarding", true).apply()
    langDialog.value = ""
}

/** In-app content per module: media screens for "doc" and "life", directories otherwise. */
@Composable
private fun ModuleBody(module: String, lang: String, place: NativePlace?, onPlace: () -> Unit, onOpenUrl: (String) -> Unit, initialSpecialty: String? = null) {
    // Only "doc" and "life" reach UnifiedMedia, which receives the current LocalNativeTv value;
    // onPlace, onOpenUrl and initialSpecialty are used only by the directory branch.
    when (module) {
        "doc", "life" -> UnifiedMedia(module, lang, place, LocalNativeTv.current)
        else -> UnifiedDirectories(module, lang, place, onPlace, onOpenUrl, initialSpecialty)
    }
}

/*
 * Draws a bar of four navigation tabs, each with an icon and a label. It highlights the active tab
 * and passes a tapped tab's key to the navigate callback. On TV the row is taller and
 * wider-spaced, and its divider sits below the row instead of above it. Each tab also tracks its
 * own focus there, drawing a mint fill and brand border while focused.
 */
// Navigation tab bar; on TV the "home" tab takes the initial focus.
@Composable private fun NativeTabs(active:String, lang:String, tv:Boolean, navigate:(String)->Unit){
  // Any active value outside the four keys, such as "profile", falls back to "home", so exactly
  // one tab is always drawn as selected.
  val tabs=listOf("home","tasks","news","settings"); val at=if(active in tabs)active else "home"
  val homeFocusRequester = remember { FocusRequester() }
  // Keyed on tv, so focus is requested when the bar first composes on TV and again only if tv
  // later turns true; the requester is attached to the home tab further down.
  LaunchedEffect(tv) { if(tv) homeFocusRequester.requestFocus() }
  Column(Modifier.fillMaxWidth().background(NativeUi.background),Arrangement.Top,Alignment.Start){
    if(!tv){HorizontalDivider(color=NativeUi.line)}
    Row(Modifier.fillMaxWidth().heightIn(min=if(tv)64.dp else 62.dp).padding(horizontal=if(tv)30.dp else 2.dp),
      Arrangement.spacedBy(if(tv)12.dp else 1.dp),Alignment.CenterVertically){
      tabs.forEach{tab->
        var focused by remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(12.dp)
        val onFocusChanged = remember { { state: FocusState -> focused = state.isFocused } }
        // Keyed on navigate and tab, so the click lambda is rebuilt only when the callback
        // changes.
        val onClick = remember(navigate, tab) { { navigate(tab) } }
        // weight(1f) splits the row evenly among the four tabs; clip precedes background and
        // clickable, so the fill and the touch ripple follow the rounded shape.
        Column(Modifier.weight(1f)
          .then(if(tv && tab=="home") Modifier.focusRequester(homeFocusRequester) else Modifier)
          .onFocusChanged(onFocusChanged)
          .clip(shape)
          .background(if(focused) NativeUi.mint else NativeUi.background)
          .border(if(focused) 3.dp else 0.dp, if(focused) NativeUi.brand else Color.Transparent, shape)
          .clickable(role=Role.Tab, onClick=onClick)
          .padding(horizontal=2.dp,vertical=5.dp),
          verticalArrangement=Arrangement.spacedBy(3.dp),horizontalAlignment=Alignment.CenterHorizontally){
          // This pill behind the icon marks the selected tab, whatever the focus state.
          Box(
            Modifier
              .width(41.dp)
              .height(27.dp)
              .clip(shape)
              .background(if(at==tab) NativeUi.mint else Color.Transparent),
            contentAlignment = Alignment.Center
          ){
            Icon(NativeUi.icon(tab),null,Modifier.size(20.dp),tint=if(at==tab)NativeUi.brand else NativeUi.ink)
          }
          // The label is looked up by tab key and language, and it is bold only on the selected
          // tab.
          Text(NativeUi.text(tab,lang),fontSize=12.sp,fontWeight=if(at==tab)FontWeight.Bold else FontWeight.Normal)
        }
      }
    }
    if(tv){HorizontalDivider(color=NativeUi.line)}
  }
}

/*
 * Builds the shared page frame for native screens: an optional back pill, a bold heading, then the
 * page content in whatever height is left. LocalNativeTv switches the frame between TV and phone
 * sizes, and ScrollBody supplies the scrolling, evenly spaced column that page content usually
 * sits in.
 */
/**
 * The back pill is shown only when a back callback is given, so passing null gives a top-level
 * page.
 */
@Composable
private fun NativePage(title: String, lang: String, back: (() -> Unit)?, content: @Composable () -> Unit) {
    val tv = LocalNativeTv.current
    // Placing widthIn before fillMaxSize makes the fill stop at the cap (1050dp on TV, 650dp
    // otherwise), while narrower screens still use their full width.
    Column(Modifier.widthIn(max = if (tv) 1050.dp else 650.dp).fillMaxSize().padding(horizontal = if (tv) 30.dp else 16.dp)) {
        if (back != null) {
            Spacer(Modifier.height(5.dp))
            NativePill(NativeUi.text("back", lang), symbol = "back", onClick = back)
        }
        // The heading semantics let accessibility services jump to the title when moving by
        // headings.
        Text(title, Modifier.padding(vertical = 9.dp).semantics { heading() }, fontSize = if (tv) 32.sp else 30.sp, fontWeight = FontWeight.Bold)
        // weight(1f) gives the content only the height left below the pill and title, so a
        // fillMaxSize child stays on screen.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

@Composable
fun ScrollBody(content: @Composable ColumnScope.() -> Unit) {
    // Applying the padding after verticalScroll puts the 18dp gap inside the scrolled content,
    // below the last item.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/*
 * Draws the app's home screen from a catalog, a language code, a selected place and two display
 * flags. All state comes in as parameters, and every tap is reported back through callbacks;
 * `open` receives a module id, a topic id or "tasks". The TV flag from `LocalNativeTv` and the
 * `large` flag together choose widths, font sizes, spacing, grid columns and whether the location
 * block sits beside the assistant or above it. From top to bottom, the screen shows a header row,
 * the location block, the assistant, a module grid, an optional resume row and a topics card.
 */
@Composable
private fun NativeHome(
    catalog: NativeCatalog,
    lang: String,
    place: NativePlace?,
    large: Boolean,
    hasTask: Boolean,
    open: (String) -> Unit,
    openLanguage: () -> Unit,
    openPlace: () -> Unit,
    toggleLarge: () -> Unit,
) {
    // `tv` comes from the composition local rather than a parameter, so the same call site lays
    // out differently on TV.
    val tv = LocalNativeTv.current
    // Keyed on `lang`, so the lookup lambda is rebuilt only when the language changes and each
    // `t(key)` reads text for the current language.
    val t = remember(lang) { { key: String -> NativeUi.text(key, lang) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The width is capped at 1110dp on TV and 620dp elsewhere, then fills up to that cap. The
        // scroll modifier comes before padding, so the padding scrolls with the content.
        Column(
            Modifier.widthIn(max = if (tv) 1110.dp else 620.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = if (tv) 26.dp else 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (tv) 9.dp else 14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Weight 1 gives the brand all leftover width, which pushes the two pills to the
                // end of the row.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(NativeUi.icon("brand"), null, Modifier.size(20.dp), tint = NativeUi.brand)
                    // In large mode this label drops to 14sp from 19sp, and single-line settings
                    // stop it from wrapping.
                    Text("LorsaNex", color = NativeUi.brand, fontSize = if (large) 14.sp else 19.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                }
                // The toggle's fill reflects the current state: mint when `large` is on, the plain
                // surface color when it is off.
                NativePill(
                    "A×2",
                    background = if (large) NativeUi.mint else NativeUi.surface,
                    onClick = toggleLarge,
                )
                // Falls back to the raw language code when the catalog returns null for it.
                val languageName = catalog.language(lang)?.getString("name") ?: lang
                NativePill(languageName, symbol = "globe", onClick = openLanguage)
            }

            // Kept as a composable lambda so the same block can go inside the TV side column or
            // straight into the outer column.
            val locationHeading: @Composable () -> Unit = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // On TV the height cap is the available height minus 44dp, but never less
                        // than 136dp. With 200dp available the cap is 156dp; with 150dp it stays
                        // 136dp. Off TV the cap is a fixed 148dp, the same height as the place
                        // tile beside it.
                        Column(Modifier.heightIn(max = if (tv) max(136.dp, maxHeight - 44.dp) else 148.dp).clip(RoundedCornerShape(6.dp)).background(NativeUi.yellow).padding(if (tv) 13.dp else 15.dp), verticalArrangement = Arrangement.spacedBy(if (tv) 8.dp else 11.dp)) {
                            // Off TV the audience text breaks at its first space, so "A B C" shows
                            // as "A" over "B C". TV keeps it on one ellipsized line.
                            Text(
                                if (tv) NativeUi.audience else "${NativeUi.audience.substringBefore(" ")}\n${NativeUi.audience.substringAfter(" ")}",
                                color = NativeUi.ink,
                                maxLines = if (tv) 1 else Int.MAX_VALUE,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = if (tv) 19.sp else 28.sp,
                                lineHeight = if (tv) 24.sp else 29.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            if (!tv) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("+", color = NativeUi.ink.copy(.62f), fontSize = 29.sp, fontWeight = FontWeight.Bold)
                                Icon(NativeUi.icon("expand"), null, Modifier.size(25.dp).clip(CircleShape).background(NativeUi.ink).padding(5.dp), tint = NativeUi.yellow)
                            }
                        }
                    }
                    // `requiredSize` forces 124×148dp regardless of the row's constraints. This
                    // tile exists only off TV, so on TV the place row below is the only way to
                    // open the place picker.
                    if (!tv) Surface(
                        modifier = Modifier.requiredSize(124.dp, 148.dp).clip(RoundedCornerShape(6.dp)).background(NativeUi.berry).testTag("unified.place"),
                        onClick = openPlace,
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Transparent,
                        contentColor = NativeUi.ink,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border = null,
                    ) { Icon(NativeUi.icon("location"), null, Modifier.size(35.dp), tint = NativeUi.ink) }
                }
                Text(
                    t("next"),
                    maxLines = if (tv) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = if (tv) 20.sp else 28.sp,
                    lineHeight = if (tv) 24.sp else 29.sp,
                    fontWeight = FontWeight.Bold,
                )
                Surface(onClick = openPlace, modifier = Modifier.fillMaxWidth().testTag("unified.place"), shape = RoundedCornerShape(6.dp), color = NativeUi.berry, contentColor = NativeUi.ink) {
                    // The 36dp minimum keeps the row at that height even when the label fits on
                    // one short line.
                    Row(Modifier.fillMaxWidth().heightIn(min = 36.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("▦", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Label and timezone are joined with a middle dot and may wrap to two
                        // lines before ellipsizing; with no place yet the "city" label shows.
                        Text(place?.let { "${it.label} · ${it.timezone}" } ?: t("city"), modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold)
                        Icon(NativeUi.icon("location"), null, Modifier.size(18.dp), tint = NativeUi.ink)
                    }
                }
            }

            // The side-by-side layout is used only on TV with large mode off. Weights of .85 and
            // 1.15 split the width 42.5% to 57.5%. Every other case stacks the location block and
            // the assistant.
            if (tv && !large) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(.85f), verticalArrangement = Arrangement.spacedBy(8.dp)) { locationHeading() }
                Box(Modifier.weight(1.15f)) { NativeAssistant(catalog, lang, place, large, open) }
            } else {
                locationHeading()
                NativeAssistant(catalog, lang, place, large, open)
            }

            Text(t("sections"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Large mode takes precedence over TV, giving 1 column; otherwise TV gets 3 and other
            // devices 2.
            val columns = if (large) 1 else if (tv) 3 else 2
            // `chunked` cuts the modules into grid rows; for example, 7 modules in 3 columns
            // become rows of 3, 3 and 1.
            catalog.modules.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { module -> val id = module.getString("id"); ModuleTile(module, lang, Modifier.weight(1f).testTag("unified.module.$id")) { open(id) } }
                    // A short final row gets weighted spacers so its tiles keep full-row width. In
                    // the 7-module example, the last row gets 2 spacers.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (hasTask) NativeRow(t("resume"), "tasks", { open("tasks") })
            // Each topic's title is looked up for `lang`, and its `id` is passed to `open` on tap.
            NativeCard { Text(t("topics"), fontSize = 20.sp, fontWeight = FontWeight.SemiBold); catalog.topics.forEach { topic -> val id = topic.getString("id"); NativeRow(topic.phrase("title", lang), topic.optString("icon"), { open(id) }) } }
            // Adds 10dp at the bottom on top of the column's normal item spacing.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/*
 * Draws one clickable tile for a module described by a JSON object: a rounded badge with an icon
 * picked by the module's id, a trailing chevron, then a bold title and a subtitle fetched for the
 * given language. Keyboard or remote focus is tracked in local state and switches the background
 * and border, and every size shrinks when LocalNativeTv reports a TV.
 */
@Composable
private fun ModuleTile(
    module: JSONObject,
    lang: String,
    modifier: Modifier,
    click: () -> Unit
) {
    // getString throws if "id" is absent, so a module without one fails here instead of drawing a
    // tile without tone or icon.
    val id = module.getString("id")
    val tv = LocalNativeTv.current
    // Starts false and is set only by onFocusChanged, so the focused look shows only while the
    // tile holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(15.dp)
    // Order matters: clip precedes background and clickable so fill and ripple stay inside the
    // rounded shape, and padding comes last so it insets only the content, leaving the whole tile
    // clickable.
    Column(
        modifier = modifier
            .heightIn(min = if (tv) 94.dp else 104.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) NativeUi.tone(id) else NativeUi.surface)
            .border(if (focused) 3.dp else 1.dp, if (focused) NativeUi.brand else NativeUi.line, shape)
            .clickable(role = Role.Button, onClick = click)
            .padding(if (tv) 8.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (tv) 3.dp else 5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(if (tv) 31.dp else 36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NativeUi.tone(id)),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the icon as decorative; the title text
                // carries the meaning.
                Icon(NativeUi.icon(id), null, Modifier.size(22.dp), tint = NativeUi.ink)
            }
            // The weighted spacer takes the free width, pushing the chevron to the row's right
            // edge.
            Spacer(Modifier.weight(1f))
            NativeChevron(Modifier.size(17.dp))
        }
        Text(phrase(module, "title", lang), fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(phrase(module, "subtitle", lang), fontSize = 13.sp)
    }
}

/*
 * Shows a rounded mint panel where the user types or dictates a destination question, starts a
 * search and then picks one of the routes it offers. Typed text, dictated text and the TV dialog
 * all write the same input state and call the same search function. That call receives the
 * pending, feedback and options holders, so what it writes into them appears here. While pending
 * is true the search and voice pills are disabled, and choosing a listed route hands its full
 * route string to open.
 */
/**
 * Only input and editor use rememberSaveable and survive recreation, while pending, feedback and
 * options use plain remember and start empty again after a configuration change.
 */
@Composable
private fun NativeAssistant(catalog: NativeCatalog, lang: String, place: NativePlace?, large: Boolean, open: (String) -> Unit) {
    var input by rememberSaveable { mutableStateOf("") }
    // These are passed to nativeAssistantSearch and nativeAssistantVoice as MutableState objects rather than plain values, so
    // those calls can write them and trigger recomposition of this panel.
    val pending = remember { mutableStateOf(false) }; val feedback = remember { mutableStateOf("") }
    val options = remember { mutableStateOf<List<String>>(emptyList()) }
    var editor by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val tv = LocalNativeTv.current
    // Keyed on lang, so the lookup lambda is rebuilt only when the language changes and every
    // label re-resolves through NativeUi.text.
    val t = remember(lang) { { key: String -> NativeUi.text(key, lang) } }
    val dictation = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used, capped at 500 characters like typed
            // input; for example, results ["to the station", "two the station"] set input to "to
            // the station".
            val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty().take(500)
            // A blank or missing result still replaces the typed input, but only non-blank text
            // starts a search.
            input = text; if (input.isNotBlank()) nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input)
        }
    }
    // One field definition serves both the stacked and the single-row layouts, and edits beyond
    // 500 characters are cut off. The Ascii keyboard has autocorrect and capitalization turned
    // off.
    val field: @Composable (Modifier) -> Unit = { modifier -> OutlinedTextField(input, { input = it.take(500) }, modifier, singleLine = true,
        label = { Text(t("whereTo"), fontSize = 14.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) }),
        colors = TextFieldDefaults.colors(focusedContainerColor = NativeUi.surface, unfocusedContainerColor = NativeUi.surface)) }
    // The button and the keyboard's search action both hide the keyboard first and then search
    // with the current input.
    val send: @Composable () -> Unit = { NativePill(t("search"), enabled = !pending.value) { keyboard?.hide(); nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) } }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(17.dp)).background(NativeUi.mint).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // TV: Eingabe über den Dialog; groß: Feld und Knopf untereinander; sonst beides in einer Zeile.
        if (tv) NativePill(t("typeQuestion"), Modifier.fillMaxWidth(), symbol = "doc", enabled = !pending.value) { editor = true }
        else if (large) { field(Modifier.fillMaxWidth()); send() } else Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(NativeUi.surface).padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            field(Modifier.weight(1f)); send()
        }
        // The voice pill stays full width with a minimum height of 50 dp in every layout, and the
        // dictation result arrives through the launcher callback above.
        NativePill(t("voice"), Modifier.fillMaxWidth().heightIn(min = 50.dp), symbol = "mic", enabled = !pending.value,
            background = NativeUi.brand, foreground = NativeUi.surface) { nativeAssistantVoice(catalog, lang, t, dictation, feedback) }
        if (feedback.value.isNotBlank()) Text(feedback.value, Modifier.padding(5.dp), fontSize = 14.sp)
        if (options.value.isNotEmpty()) { Text(t("chooseRoute"), Modifier.padding(4.dp), fontWeight = FontWeight.SemiBold)
            // Each route's last path segment is the catalog id; "x/y/k7" gives "k7", and a route
            // without a slash is used whole. The lookup tries module, then topic, category and
            // situation, and falls back to the emergency label when none of them match.
            options.value.forEach { route -> val id = route.substringAfterLast('/')
                NativeRow((catalog.module(id) ?: catalog.topic(id) ?: catalog.category(id) ?: catalog.situation(id))?.let { phrase(it, "title", lang) } ?: t("emergency"), id, { open(route) }) }
        }
    }
    // Every way out of the dialog sets editor to false, and searching from it runs the same steps
    // as the inline field with the same 500-character cap.
    if (editor) AlertDialog(onDismissRequest = { editor = false }, title = {
        Text(
            t("whereTo"), fontSize = 32.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
    }, text = { OutlinedTextField(input, { input = it.take(500) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(t("whereTo"), fontSize = 14.sp) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { editor = false; keyboard?.hide(); nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) })) },
        confirmButton = { NativePill(t("search"), enabled = !pending.value) { editor = false; keyboard?.hide(); nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input) } },
        dismissButton = { NativePill(t("cancel"), enabled = true) { editor = false } })
}

/*
 * Drives an assistant search box for a navigator screen: a composable text field submits its input
 * to a search routine, and a separate routine starts platform speech recognition. The search tries
 * a local catalog route first and only then calls remote services. Progress and results go back
 * through shared MutableState holders: pending, feedback and options.
 */
// Resolves the typed query locally first; otherwise asks the assistant service and
// falls back to the navigator service when that yields no routes.
private fun nativeAssistantSearch(keyboard: SoftwareKeyboardController?, catalog: NativeCatalog, lang: String, scope: CoroutineScope, pending: MutableState<Boolean>, feedback: MutableState<String>, options: MutableState<List<String>>, open: (String) -> Unit, place: NativePlace?, t: (String) -> String, inputValue: String) {
  // Caps the query at 500 characters, the same limit the field applies while typing.
  val query = inputValue.trim().take(500)
  // The pending flag blocks a second request while one is still running.
  if (query.isBlank() || pending.value) return
  keyboard?.hide(); feedback.value = ""; options.value = emptyList()
  // A local match opens at once with no network call. Only a null from routeText leads on to the
  // services.
  catalog.routeText(query, lang)?.let(open) ?: run {
    pending.value = true
    scope.launch {
      try {
        val body = JSONObject().put("text", query).put("locale", lang)
        place?.plz?.let { body.put("postcode", it) }
        // runCatching would swallow coroutine cancellation, so it is rethrown. Any other failure
        // becomes null and falls through to navigator/assist.
        val unified = runCatching { SecureServices.post("assistant/turns", body) as? JSONObject }
          .onFailure { if (it is CancellationException) throw it }
          .getOrNull()
        // The fallback also runs when the assistant call succeeds but yields no routes. A failure
        // in the fallback reaches the generic catch.
        val routes = unified?.let { catalog.modelRoutes(it, lang) }.orEmpty().ifEmpty {
          (SecureServices.post("navigator/assist", JSONObject().put("text", query).put("language", lang)) as? JSONObject)
            ?.let { catalog.modelRoutes(it, lang) }.orEmpty()
        }
        // For example, three routes or none both show noRoute. Only exactly one route opens
        // directly, and exactly two become choices.
        when (routes.size) {
          1 -> open(routes.first())
          2 -> options.value = routes
          else -> feedback.value = t("noRoute")
        }
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        feedback.value = t("noRoute")
      } finally {
        // Clearing pending even on cancellation or error lets the next submit run.
        pending.value = false
      }
    }
  }
}
private fun nativeAssistantVoice(catalog: NativeCatalog, lang: String, t: (String) -> String, dictation: ManagedActivityResultLauncher<Intent, ActivityResult>, feedback: MutableState<String>) {
  // Asks for a single free-form result in the catalog's locale for lang.
  val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, catalog.locale(lang)).putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1).putExtra(RecognizerIntent.EXTRA_PROMPT, t("ask"))
  // If launching throws, for instance because no recognizer handles the intent, the user sees
  // voiceOff instead.
  runCatching { dictation.launch(request) }.onFailure { feedback.value = t("voiceOff") }
}
@Composable private fun nativeAssistantContent(input: MutableState<String>, t: (String) -> String, keyboard: SoftwareKeyboardController?, catalog: NativeCatalog, lang: String, open: (String) -> Unit, scope: CoroutineScope, place: NativePlace?, pending: MutableState<Boolean>, feedback: MutableState<String>, options: MutableState<List<String>>, modifier: Modifier) {
  // The submit lambda reads input.value when it is invoked, so it searches the latest text.
  NativeField(input.value, { input.value = it.take(500) }, t("example"), modifier = modifier, submit = { nativeAssistantSearch(keyboard, catalog, lang, scope, pending, feedback, options, open, place, t, input.value) })
}

/*
 * Composables for a typed-question assistant share one text state, an editor flag and the pending,
 * answer and options states. The editor field's submit action and the confirm button both go
 * through NativeAssistantSubmit, which ignores blank text, clears the editor flag and then calls
 * nativeAssistantSearch. The front pill calls nativeAssistantSearch directly and leaves the editor
 * flag unchanged. Cancel only clears the editor flag.
 */
// Closes the editor and searches for the typed question, if there is one.
private fun NativeAssistantSubmit(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = if (inputState.value.isBlank()) Unit else run {
    // Reached only for text with a non-blank character, so input like "   " returns Unit and
    // leaves the editor open.
    editor.value = false
    // The text is read at submit time, after the change handler has already applied the length
    // cap.
    nativeAssistantSearch(keyboard, catalog, language, scope, pending, answer, options, open, place, t, inputState.value)
}
@Composable
private fun NativeAssistantTitle(t: (String) -> String) =
    Text(t("typeQuestion"))
/**
 * The label and enabled state both follow pending: while it is true the pill shows "working" and
 * cannot be pressed. Otherwise it is enabled only when the text is non-blank.
 */
@Composable
private fun NativeAssistantFront(
    inputState: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativePill(
    t(if (pending.value) "working" else "find"),
    enabled = !pending.value && inputState.value.isNotBlank(),
    background = NativeUi.mint,
    onClick = {
        nativeAssistantSearch(keyboard, catalog, language, scope, pending, answer, options, open, place, t, inputState.value)
    },
)
/**
 * Truncation happens on every change, so pasting 620 characters stores only the first 500.
 */
@Composable
private fun NativeAssistantEditor(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativeField(
    inputState.value,
    // Questions are capped at 500 characters.
    { inputState.value = it.take(500) },
    t("example"),
    Modifier.fillMaxWidth(),
    submit = {
        NativeAssistantSubmit(inputState, editor, keyboard, catalog, language, scope, pending, answer, options, open, place, t)
    },
)
@Composable
private fun NativeAssistantConfirm(
    inputState: MutableState<String>,
    editor: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    catalog: NativeCatalog,
    language: String,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    answer: MutableState<String>,
    options: MutableState<List<String>>,
    open: (String) -> Unit,
    place: NativePlace?,
    t: (String) -> String,
) = NativePrimary(
    t("find"),
    {
        // The button is already disabled for blank text, and NativeAssistantSubmit checks for
        // blank text again before searching.
        NativeAssistantSubmit(inputState, editor, keyboard, catalog, language, scope, pending, answer, options, open, place, t)
    },
    enabled = inputState.value.isNotBlank(),
)
/**
 * Cancel clears only the editor flag, so the typed text stays in inputState for the next edit.
 */
@Composable
private fun NativeAssistantCancel(
    editor: MutableState<Boolean>,
    t: (String) -> String,
) = TextButton(
    onClick = { editor.value = false },
) { Text(t("cancel")) }

/*
 * Provides a Compose building block: a compact single-line input. NativeField leaves its text with
 * the caller, keeps only its own focus flag in remembered state, and reads LocalNativeTv to decide
 * the border and minimum height.
 */
/**
 * The text is hoisted: the field shows whatever value it is given and reports each edit through
 * change, so it stays unchanged unless the caller writes the new string back. numeric only picks
 * the number keyboard and does not filter characters. submit runs when the IME Search action
 * fires.
 */
@Composable
fun NativeField(
    value: String,
    change: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
    submit: () -> Unit = {},
) {
    // Single-line text field with a placeholder label; on TV a brand-coloured
    // border marks the focused field.
    var focused by remember { mutableStateOf(false) }
    // On TV the field also gets a taller minimum height, 54dp instead of 44dp.
    val tv = LocalNativeTv.current
    // The border width is 3dp only when the field is focused on TV; in every other case it is 0dp,
    // so a focused field on a phone draws no outline.
    BasicTextField(
        value = value,
        onValueChange = change,
        singleLine = true,
        textStyle = TextStyle(color = NativeUi.ink, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { submit() }),
        cursorBrush = SolidColor(NativeUi.brand),
        modifier = modifier
            .tvFieldNavigation()
            .onFocusChanged { focused = it.isFocused }
            .border(
                if (focused && tv) 3.dp else 0.dp,
                NativeUi.brand,
                RoundedCornerShape(9.dp),
            )
            .heightIn(min = if (tv) 54.dp else 44.dp),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 43.dp)
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // isBlank also treats whitespace-only text as empty, so "   " still shows the
                // label. The label is drawn first, so inner() paints the text and cursor on top of
                // it.
                if (value.isBlank()) Text(label, color = NativeUi.muted, fontSize = 15.sp, maxLines = 1)
                inner()
            }
        },
    )
}

/*
 * Two Compose dialogs used for settings changes: one lists the languages from a NativeCatalog, and
 * the other looks up places by a typed postal code through NativeLocations. Both get every visible
 * string from NativeUi.text for the current lang. Both dismiss only through cancel. A selection is
 * reported through choose, and what happens next is up to the caller.
 */
@Composable
private fun LanguageDialog(lang: String, catalog: NativeCatalog, cancel: () -> Unit, choose: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { TextButton(onClick = cancel) { Text(NativeUi.text("close", lang)) } },
        title = { Text(NativeUi.text("language", lang)) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Each catalog entry must supply both "code" and "name". The row shows the name,
                // but only the code is passed to choose.
                for (item in catalog.languages) {
                    val code = item.getString("code")
                    val name = item.getString("name")
                    NativeRow(name, "globe", { choose(code) })
                }
            }
        }
    )
}

@Composable
private fun PlaceDialog(locations: NativeLocations, lang: String, current: NativePlace?, cancel: () -> Unit, choose: (NativePlace) -> Unit) {
    // The typed code is kept with rememberSaveable so it survives recreation, and it starts from
    // the current place's plz, or empty when there is none. The other state is plain remember and
    // resets. A results value of null means no search has finished yet, which is different from an
    // empty list meaning the search found nothing.
    val code = rememberSaveable { mutableStateOf(current?.plz ?: "") }
    val results = remember { mutableStateOf<List<NativePlace>?>(null) }
    val error = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val t: (String) -> String = { NativeUi.text(it, lang) }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { TextButton(onClick = cancel) { Text(t("cancel")) } },
        title = { Text(t("changePlace")) },
        text = { PlaceDialog(t, code, scope, locations, results, error, loading, choose) }
    )
}

/*
 * Builds two Compose screens: a postcode search dialog and a detail page for one topic read from a
 * JSON object. The dialog holds no state of its own; the caller owns the code, results, error and
 * loading states, and a search coroutine on the caller's scope writes back into them. The topic
 * page reads localized texts, steps, documents, notices and the source from the JSON and hands
 * them to the topic body inside a ScrollBody.
 */
// Content of the postcode search dialog: input field, search button and the matching places.
@Composable
private fun PlaceDialog(t: (String) -> String, code: MutableState<String>, scope: CoroutineScope, locations: NativeLocations, results: MutableState<List<NativePlace>?>, error: MutableState<Boolean>, loading: MutableState<Boolean>, choose: (NativePlace) -> Unit) {
    // Shared by the field's submit action and the search button.
    fun search() {
        // Loading is set and any old error cleared before the lookup. Both outcomes reset loading,
        // so the button is enabled again after success or failure. Only success replaces results,
        // so a failed repeat search leaves the previous list on screen.
        scope.launch {
            loading.value = true; error.value = false
            runCatching { withContext(Dispatchers.IO) { locations.places(code.value) } }.onSuccess { found -> results.value = found; loading.value = false }.onFailure { error.value = true; loading.value = false }
        }
    }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(t("postcode"), fontWeight = FontWeight.Bold)
        // Input is cut to five characters. Every edit also clears results and error, so a list or
        // message from the previous code never shows under a new one.
        NativeField(code.value, { code.value = it.take(5); results.value = null; error.value = false }, "51766", Modifier.fillMaxWidth(), true, ::search)
        Text(t("enterPlz"), fontSize = 13.sp)
        // The button works only when no search is running and NativeCatalog.postcode accepts the
        // current code. While a search runs, its label switches to "working".
        NativePrimary(t(if (loading.value) "working" else "find"), ::search, Modifier.fillMaxWidth(), !loading.value && NativeCatalog.postcode(code.value) != null)
        // Null results (nothing searched yet, or the code was just edited) show no message; only a
        // non-null empty list shows "empty". The error text wins when both apply.
        if (error.value || results.value?.isEmpty() == true) Text(t(if (error.value) "failed" else "empty"))
        // Each found place becomes a row that hands that place to choose, with a subtitle such as
        // "51766 · district".
        results.value?.forEach { nearby ->
            NativeRow(nearby.municipality, "pin", { choose(nearby) }, "${nearby.plz} · ${nearby.district}")
        }
    }
}

@Composable
private fun TopicBody(topic: JSONObject, lang: String, place: NativePlace?, open: (String) -> Unit, onOpenUrl: (String) -> Unit, save: () -> Unit, saved: Boolean) {
    // The lookup lambda is keyed on lang, so it is rebuilt when the language changes.
    val t = remember(lang) { { key: String -> NativeUi.text(key, lang) } }
    val title = topic.phrase("title", lang)
    val summary = topic.phrase("summary", lang)
    val first = topic.phrase("firstStep", lang)
    val steps = topic.optJSONArray("steps").objects()
    // Localized texts fall back to German when the chosen language is blank.
    val documents = topic.optJSONArray("documents").objects().map { it.optString(lang).ifBlank { it.optString("de") } }
    val notices = topic.optJSONArray("notices").objects().map { it.optString(lang).ifBlank { it.optString("de") } }
    val source = topic.optString("source")
    ScrollBody { TopicBody(summary, title, first, steps, lang, source, topic, place, open, onOpenUrl, t, documents, notices, saved, save, this) }
}

/*
 * Builds the Compose body for a guide topic, reading localized strings from JSON objects through
 * phrase and the t lookup. It starts with ReadAndShare, so the text it assembles can be shared or
 * spoken. TopicBody shows the summary, the first step, topic-specific actions, expandable steps,
 * lists, source links, a save toggle and module links. Web links go to onOpenUrl and module jumps
 * go to open, so navigation stays with the caller.
 */
/**
 * Lays out one topic; which extra actions appear depends on the topic's id and on whether a place
 * is known.
 */
@Composable
private fun TopicBody(
    summary: String, heading: String, first: String, steps: List<JSONObject>,
    lang: String, source: String, topic: JSONObject, place: NativePlace?,
    open: (String) -> Unit, onOpenUrl: (String) -> Unit, t: (String) -> String,
    documents: List<String>, notices: List<String>,
    saved: Boolean, save: () -> Unit, scrollBody: ColumnScope
) {
    Text(summary, fontSize = 18.sp)
    // Builds the read-aloud and share text as sections separated by blank lines: heading, summary,
    // first step, each step's detail on its own line, and the source; with no steps, that section
    // is empty but still framed by blank lines.
    val fullText = listOf(heading, summary, first, steps.joinToString("\n") { phrase(it, "detail", lang) }, source).joinToString("\n\n")
    ReadAndShare(lang, heading, fullText)
    NativeCard(NativeUi.mint) { Text(t("first"), fontWeight = FontWeight.Bold); Text(first) }
    when {
        // The municipality actions get the place even when it is null, while the immigration row
        // below needs a place because the query uses its postcode.
        topic.optString("id") == "municipality" -> MunicipalityActions(lang, place, open, onOpenUrl)
        topic.optString("id") == "immigration" && place != null -> NativeRow(
            "Ausländerbehörde · ${place.plz}", "pin",
            onClick = remember(onOpenUrl, place) { { onOpenUrl("https://bamf-navi.bamf.de/de/Themen/Behoerden/?typ=ABH&ort=${place.plz}") } }
        )
    }
    if (steps.isNotEmpty()) {
        Text(t("steps"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        steps.forEachIndexed { i, step ->
            var opened by rememberSaveable { mutableStateOf(false) }
            // Each step keeps its own open flag, tied to its index in the list and kept across
            // activity recreation; tapping the row flips it and shows or hides the detail card.
            NativeRow("${i + 1}. ${step.optString("authority")}", "steps", onClick = { opened = !opened }, detail = phrase(step, "summary", lang))
            if (opened) NativeCard {
                Text(phrase(step, "detail", lang))
            }
        }
    }
    GuideList(t("documents"), documents)
    GuideList(t("warnings"), notices)
    if (source.isNotBlank()) NativeRow(topic.optString("sourceName").ifBlank { t("sources") }, "page", onClick = remember(onOpenUrl, source) { { onOpenUrl(source) } })
    // Sources whose url equals the main source are dropped so the same link is not listed twice.
    objects(topic.optJSONArray("sources")).filter { it.optString("url") != source }.forEach { NativeRow(phrase(it, "title", lang), "page", onClick = remember(onOpenUrl, it) { { onOpenUrl(it.optString("url")) } }) }
    // Save button
    NativeRow(if (saved) t("saved") else t("save"), "save", onClick = save)
    // Link to the help module
    val helpModule = NativeUi.catalog.module("help")!!
    // The help module is fetched with a non-null assertion, so the catalog must define it or
    // composing this body throws.
    NativeRow(phrase(helpModule, "title", lang), "help", onClick = remember(open) { { open("help") } })
    // Link to the doc module for related topics
    if (topic.optString("id") in setOf("immigration", "pension", "recognition")) {
        // Shown only for the immigration, pension and recognition topics, and likewise requires
        // the catalog to define a doc module.
        val docModule = NativeUi.catalog.module("doc")!!
        NativeRow(phrase(docModule, "title", lang), "doc", onClick = remember(open) { { open("doc") } })
    }
}

/*
 * Builds the Compose screen body for a saved situation, and the municipality link rows it shares
 * with the topic body. The situation body reads its instruction and heading from a JSONObject and
 * shows them in a ScrollBody. Clicks never change state here; they are passed to the open, link
 * and save callbacks.
 */
@Composable private fun MunicipalityActions(lang:String,place:NativePlace?,open:(String)->Unit,link:(String)->Unit){
  val town=place?.municipality
  // The nullable String equals extension is case-insensitive here and returns false when town is
  // null, so a missing place is treated as not local.
  val local=town.equals("Engelskirchen",true)
  val registry="https://verwaltung.bund.de/"
  val localPortal="https://egov.engelskirchen.de/"
  // The municipality row appears only when a town name exists; it points to the local site for the
  // matching town and to the federal registry for any other.
  town?.let{NativeRow(it,"municipality",{link(if(local)"https://www.engelskirchen.de/" else registry)},place?.plz)}
  // The portal row always shows, so even a null place still gives one link.
  NativeRow("Bundesportal","page",{link(if(local)localPortal else registry)})
  // News and the waste calendar are offered only for the one hard-coded town.
  if(local){
    NativeRow(NativeUi.text("news",lang),"news",{open("news")})
    NativeRow("Abfallkalender","life",{link("https://www.bavweb.de/Bergischer-Abfallwirtschaftsverband/Abfuhrkalender-Service/Engelskirchen/")})
  }
}

@Composable private fun SituationBody(catalog:NativeCatalog,situation:JSONObject,lang:String,open:(String)->Unit,onOpenUrl:(String)->Unit,save:()->Unit,saved:Boolean){
  val t={key:String->NativeUi.text(key,lang)}
  // Instructions in the requested language, falling back to German
  val instructions=situation.optJSONObject("instructions")?.let{it.optJSONObject(lang)?:it.optJSONObject("de")}
  val heading=phrase(situation,"title",lang)
  ScrollBody{ situationBodyContent(catalog,situation,lang,t,open,instructions,heading,saved,save,onOpenUrl) }
}

/*
 * Renders a situation screen's body in Compose: an optional destination link, the instruction's
 * intro, first step, steps, documents, authorities, warning and sources, then related situations,
 * a save row and help and doc links. situationBodyContent reads the situation and instruction
 * JSON, looks up titles in NativeCatalog and sends all navigation through open. GuideList draws
 * each list section as a card.
 */
@Composable
private fun ColumnScope.situationBodyContent(
    catalog: NativeCatalog,
    situation: JSONObject,
    lang: String,
    t: (String) -> String,
    open: (String) -> Unit,
    instruction: JSONObject?,
    heading: String,
    saved: Boolean,
    save: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Link to the situation's destination unless it points back to this situation.
    catalog.routeId(situation.optString("destination"))?.takeIf { it != "situation/${situation.optString("id")}" }?.let { route ->
        val id = route.substringAfterLast('/')
        // Tries topic, then module, then situation for the route's last path segment, and uses the
        // emergency label when none matches.
        val title = (catalog.topic(id) ?: catalog.module(id) ?: catalog.situation(id))
            ?.let { phrase(it, "title", lang) }
            ?: t("emergency")
        // Keying remember on open and route keeps one click lambda across recompositions until
        // either changes.
        NativeRow(title, symbol = id, onClick = remember(open, route) { { open(route) } })
    }
    instruction?.let { item ->
        val intro = item.optString("description")
        val first = item.optString("firstStep")
        val steps = values(item.optJSONArray("steps"))
        Text(intro, fontSize = 18.sp)
        // The shared text is heading, intro, first step and each step, separated by blank lines.
        ReadAndShare(lang, heading, (listOf(heading, intro, first) + steps).joinToString("\n\n"))
        NativeCard(NativeUi.mint) {
            Text(t("first"), fontWeight = FontWeight.Bold)
            Text(first)
        }
        GuideList(t("steps"), steps, numbered = true)
        GuideList(t("documents"), values(item.optJSONArray("documents")))
        GuideList(t("address"), values(item.optJSONArray("authorities")))
        // isNull is true for a missing key and for JSON null, so the card appears only for a real
        // value.
        if (!item.isNull("warning")) NativeCard { Text(item.optString("warning")) }
        values(item.optJSONArray("sources")).forEach { source ->
            val host = Uri.parse(source).host.orEmpty()
            // A source whose parsed host is null or blank is labelled with the generic sources
            // text.
            NativeRow(host.ifBlank { t("sources") }, symbol = "page", onClick = remember(onOpenUrl, source) { { onOpenUrl(source) } })
        }
    }
    val related = values(situation.optJSONArray("related"))
    if (related.isNotEmpty()) Text(t("related"), fontWeight = FontWeight.Bold)
    related.forEach { id -> catalog.situation(id)?.let { row ->
        NativeRow(phrase(row, "title", lang), symbol = "navigator", onClick = remember(catalog, id, open) { {
            // The route is looked up on click, so an id without a route does nothing.
            catalog.routeId(id)?.let(open)
        } })
    } }
    NativeRow(t(if (saved) "saved" else "save"), symbol = "save", onClick = save)
    // These rows need help and doc modules in the catalog, because the non-null assertion throws
    // otherwise.
    NativeRow(catalog.module("help")!!.let { phrase(it, "title", lang) }, symbol = "help", onClick = remember(open) { { open("help") } })
    NativeRow(catalog.module("doc")!!.let { phrase(it, "title", lang) }, symbol = "doc", onClick = remember(open) { { open("doc") } })
}

@Composable
private fun GuideList(title: String, items: List<String>, numbered: Boolean = false) {
    // Empty sections are skipped entirely, title included.
    if (items.isEmpty()) return
    NativeCard {
        Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // Numbering starts at one, so index 0 shows as "1. value".
        items.forEachIndexed { index, value -> Text(if (numbered) "${index + 1}. $value" else "• $value") }
    }
}

/*
 * Builds two Compose screens' worth of UI: a pair of rows that either read a text aloud with
 * Android TextToSpeech or pass it to nativeShare, and a task list body with an input for new
 * tasks. The speech engine is created per context inside a DisposableEffect and released on
 * disposal. A ready flag, set by the engine's init callback, gates every attempt to speak. The
 * task body keeps a draft that survives recreation and leaves each task's display and edits to
 * TaskCard.
 */
@Composable
private fun ReadAndShare(lang: String, heading: String, text: String) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    // Held in remembered state so the click lambda sees the engine that the effect creates after
    // the first composition.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val ready = remember { mutableStateOf(false) }
    DisposableEffect(context) {
        // Initialization is asynchronous, and ready becomes true only on SUCCESS; until then a tap
        // shows the voiceOff toast.
        val speaker = TextToSpeech(context.applicationContext) { status -> ready.value = status == TextToSpeech.SUCCESS }
        tts.value = speaker
        // Stops speech, then releases the engine; a changed context reruns the effect and creates
        // a fresh engine.
        onDispose {
            speaker.stop()
            speaker.shutdown()
        }
    }
    NativeRow(NativeUi.text("listen", lang), "listen", {
        val speaker = tts.value
        // A tap while speaking only stops playback, so the row toggles between speaking and
        // silence.
        if (speaker == null || !ready.value) {
            Toast.makeText(context, NativeUi.text("voiceOff", lang), Toast.LENGTH_SHORT).show()
        } else if (speaker.isSpeaking) speaker.stop()
        else {
            val localeResult = speaker.setLanguage(Locale.forLanguageTag(NativeUi.catalog.locale(lang)))
            // Negative results (missing data, unsupported language) fall below LANG_AVAILABLE and
            // show the toast; otherwise only the first 3800 characters are spoken, and QUEUE_FLUSH
            // replaces any queued speech.
            if (localeResult < TextToSpeech.LANG_AVAILABLE) Toast.makeText(context, NativeUi.text("voiceOff", lang), Toast.LENGTH_SHORT).show()
            else speaker.speak(text.take(3800), TextToSpeech.QUEUE_FLUSH, null, heading)
        }
    })
    NativeRow(NativeUi.text("share", lang), "share", { nativeShare(context, heading, text, lang, tv) })
}

@Composable
private fun TasksBody(
    tasks: List<SavedTask>,
    lang: String,
    open: (String) -> Unit,
    add: (String) -> Unit,
    change: (List<SavedTask>) -> Unit
) {
    // rememberSaveable keeps the unsent draft across configuration changes; input is capped at 300
    // characters.
    val draft = rememberSaveable { mutableStateOf("") }
    val t = { key: String -> NativeUi.text(key, lang) }
    // Blank drafts are ignored; the text is trimmed before add, and the draft is cleared only
    // after add runs.
    fun submit() {
        if (draft.value.isNotBlank()) {
            add(draft.value.trim())
            draft.value = ""
        }
    }
    ScrollBody {
        NativeCard {
            NativeField(draft.value, { draft.value = it.take(300) }, t("addTask"), Modifier.fillMaxWidth(), submit = ::submit)
            // Enabled by the same non-blank test submit uses, so the button and the keyboard
            // submit action behave alike.
            NativePrimary(t("addTask"), ::submit, Modifier, draft.value.isNotBlank())
        }
        if (tasks.isEmpty()) Text(t("noTasks"), color = NativeUi.muted)
        tasks.forEach { task ->
            NativeCard {
                // Gets the whole list so TaskCard can report an edited copy through change.
                TaskCard(task, t, open, change, tasks)
            }
        }
    }
}

/*
 * Draws one saved task as a checkbox, title and remove button with an optional details link, and
 * draws the emergency screen inside a scroll body. Each task edit hands change a whole new list
 * built from tasks.
 */
// Task row with its toggle, remove and details actions, and the emergency screen body.

// Card content for one saved task inside TasksBody.
@Composable
private fun ColumnScope.TaskCard(
    task: SavedTask,
    t: (String) -> String,
    open: (String) -> Unit,
    change: (List<SavedTask>) -> Unit,
    tasks: List<SavedTask>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(task.done, { checked ->
            // Replace only the toggled task, keep the others as they are.
            change(tasks.map { if (it.id == task.id) it.copy(done = checked) else it })
        })
        // Weight 1f gives the title the leftover width, so the remove button sits at the row's
        // end.
        Text(task.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // Removal keeps every task whose id differs, so if several tasks share this id, all of
        // them are dropped.
        IconButton({ change(tasks.filter { it.id != task.id }) }) {
            Icon(NativeUi.icon("delete"), t("remove"))
        }
    }
    // Tasks without a route show no details row.
    if (task.route != null) {
        NativeRow(t("details"), "navigator", { open(task.route) })
    }
}

@Composable
private fun EmergencyBody(catalog: NativeCatalog, lang: String, open: (String) -> Unit) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    // t looks up text keys in lang and is handed unchanged to the shared scroll content.
    val t = { key: String -> NativeUi.text(key, lang) }
    ScrollBody {
        // The scroll body's receiver is passed on as the scope argument.
        emergencyBodyContent(this, t, tv, catalog, context, lang, open)
    }
}

/*
 * Builds the emergency screen body and shares plain text. emergencyBodyContent lists four fixed
 * hotlines, as read-only cards on TV and as dialable rows elsewhere. It then adds one row per
 * urgent catalog entry that has a route, and tapping that row passes the route id to open.
 * nativeShare tries a chooser for a text send intent and otherwise falls back to the clipboard.
 */
@Composable
private fun emergencyBodyContent(
    scope: ColumnScope,
    t: (String) -> String,
    tv: Boolean,
    catalog: NativeCatalog,
    context: Context,
    lang: String,
    open: (String) -> Unit
) {
    Text(t("emergencyText"), fontSize = 18.sp)
    if (tv) Text(t("televisionCall"), fontWeight = FontWeight.Bold)
    listOf("112" to "ambulance", "110" to "police", "116117" to "urgentHealth", "115" to "publicInfo")
        .forEach { (number, key) ->
            val value = if (number == "116117") "116 117" else number
            if (tv) NativeCard { Text(value, fontSize = 27.sp, fontWeight = FontWeight.Bold); Text(t(key)) }
            else {
                // The lambda is cached until context, scope, number or t changes. The trailing
                // Unit makes its type () -> Unit even when the dial or toast branch runs.
                val call = remember(context, scope, number, t) {
                    {
                        // Without a dialer, show a hint to call from another device.
                        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
                            .onFailure { Toast.makeText(context, t("televisionCall"), Toast.LENGTH_SHORT).show() }
                        Unit
                    }
                }
                // 112 and 110 are coloured as danger, 116117 and 115 as brand.
                NativeRow(value, "phone", call, t(key), if (number in setOf("112", "110")) NativeUi.danger else NativeUi.brand)
            }
        }
    catalog.urgent.filterNot { it == "health.emergency" }.forEach { id ->
        val route = catalog.routeId(id) ?: return@forEach
        val situation = catalog.situation(id)
        val destination = situation?.let { phrase(it, "title", lang).orEmpty() }.orEmpty()
        val action = remember(open, route) { { open(route) } }
        NativeRow(destination, "navigator", action)
    }
}

fun nativeShare(context: Context, title: String, text: String, lang: String, tv: Boolean = false) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
    // On TV the chooser is never attempted. Elsewhere openedSheet is false only if startActivity
    // throws.
    val openedSheet = if (tv) false else runCatching { context.startActivity(Intent.createChooser(send, NativeUi.text("share", lang))) }.isSuccess
    // On TV or without a share sheet, copy the text to the clipboard instead.
    if (!openedSheet) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(title, text))
        // The confirmation toast appears only when the clipboard service was obtained.
        if (clipboard != null) Toast.makeText(context, NativeUi.text("copied", lang), Toast.LENGTH_SHORT).show()
    }
}

/*
 * Turns NativeAssistantSubmit into a no-argument callback by capturing its twelve inputs once and
 * forwarding them in the same order on every call. The MutableState objects are held by reference,
 * so each call passes live state rather than values copied at construction.
 */
internal class NativeAssistantSubmit3(
    private val input: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val catalog: NativeCatalog,
    private val lang: String,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val feedback: MutableState<String>,
    private val options: MutableState<List<String>>,
    private val onOpen: (String) -> Unit,
    private val place: NativePlace?,
    private val t: (String) -> String
) : () -> Unit {
    /**
     * Each call passes the same captured references, including a null keyboard if one was given,
     * so repeated submits see the current state contents.
     */
    override fun invoke() {
        NativeAssistantSubmit(
            input,
            showEditor,
            keyboard,
            catalog,
            lang,
            scope,
            pending,
            feedback,
            options,
            onOpen,
            place,
            t
        )
    }
}

/*
 * Binds NativeAssistantSubmit's twelve inputs into a reusable no-argument callback and forwards
 * them in their declared order whenever it is invoked. The MutableState fields stay shared with
 * their creator, so the callee works on live state and not on snapshots taken at construction.
 */
internal class NativeAssistantSubmit6(
    private val input: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val catalog: NativeCatalog,
    private val lang: String,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val feedback: MutableState<String>,
    private val options: MutableState<List<String>>,
    private val onOpen: (String) -> Unit,
    private val place: NativePlace?,
    private val t: (String) -> String
) : () -> Unit {
    /**
     * Takes no arguments, and a null keyboard is forwarded unchanged along with the other captured
     * references.
     */
    override fun invoke() {
        NativeAssistantSubmit(
            input,
            showEditor,
            keyboard,
            catalog,
            lang,
            scope,
            pending,
            feedback,
            options,
            onOpen,
            place,
            t
        )
    }
}
