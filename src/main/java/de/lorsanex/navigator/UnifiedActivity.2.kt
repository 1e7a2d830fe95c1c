/*
 * Builds the app's single root screen in Compose. It restores language, text size, place, task
 * list, route stack and onboarding dialog from the "lorsanex" shared preferences, then draws a top
 * bar, a bottom navigation bar and the content for the current route. The route stack is a list of
 * strings whose last entry is shown. The bottom bar always resets it to one entry. Callbacks
 * passed to the child screens write their changes straight back to the same preferences. A source
 * web view covers everything, and dialogs show only on a root route.
 */
package de.lorsanex.navigator

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * A non-null preview overrides the stored language, suppresses the onboarding dialog, and makes
 * service actions open their URL in the web view instead of starting a citizen workflow.
 */
@Composable fun LorsaNexAndroid(catalog: NativeCatalog, preview: String?) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    val prefs = remember { context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE) }
    val locations = remember { NativeLocations(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // The device language is used only if the catalog knows it. For example, a device set to "fr"
    // with no "fr" entry falls back to "de".
    val systemLanguage = Locale.getDefault().language.takeIf { catalog.language(it) != null } ?: "de"
    var language by rememberSaveable { mutableStateOf(preview ?: prefs.getString("language", systemLanguage) ?: systemLanguage) }
    var largeText by rememberSaveable { mutableStateOf(prefs.getBoolean("unified_large_text", false)) }
    // Uses remember rather than rememberSaveable, so a fresh composition re-reads the stored JSON.
    // Malformed JSON yields null through runCatching.
    var place by remember {
        mutableStateOf(
            prefs.getString("unified_place", null)?.let { runCatching { NativePlace.fromJson(org.json.JSONObject(it)) }.getOrNull() }
        )
    }
    // The stack never becomes empty: back() pops only above one entry, and every replacement holds
    // at least one route.
    var routes by rememberSaveable { mutableStateOf(arrayListOf("home")) }
    // An empty string means no dialog. Onboarding starts with the language picker until the
    // "onboarding" flag is set.
    var dialog by rememberSaveable { mutableStateOf(if (preview == null && !prefs.getBoolean("onboarding", false)) "language" else "") }
    var webUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Any parse error in the stored array discards the whole list. A blank route becomes null.
    var tasks by remember { mutableStateOf(runCatching {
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
        // The back arrow replaces the logo only when the stack is deeper than root. Each
        // navigation item is a pair of route key and icon name, and tapping one replaces the stack
        // with that route alone.
        Scaffold(topBar = {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (routes.size > 1) IconButton({ back() }) { Icon(Icons.Outlined.ArrowBack, null) }
                else BrandLogo()
                Text(title(route), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            }
        }, bottomBar = {
            NavigationBar { listOf("home" to "home", "services" to "traffic", "map" to "map", "profile" to "profile").forEach { (key, icon) ->
                NavigationBarItem(selected = route == key, onClick = { routes = arrayListOf(key) },
                    icon = { Icon(material(icon), null) }, label = { Text(NativeUi.shortText(key, language)) })
            } }
        }) { padding ->
            Box(Modifier.padding(padding).fillMaxSize().focusProperties {
                // Every directional move in this box is set to FocusRequester.Cancel, so D-pad up,
                // down, start and end focus moves here are cancelled.
                up = FocusRequester.Cancel
                down = FocusRequester.Cancel
                start = FocusRequester.Cancel
                end = FocusRequester.Cancel
            }) {
                // The animation is keyed on both the route and largeText, so changing text size
                // also crossfades: 160 ms in, 120 ms out. The home callbacks open the radius
                // route, persist a chosen place, switch routes or open a URL. The profile link
                // callback resets to home before showing the URL.
                AnimatedContent(route to largeText, transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) }) { (selected, large) ->
                    when (selected) {
                        "home" -> LorsaNexHome(catalog, language, large, tv, place, { routes = arrayListOf("radius") }, { place = it; prefs.edit().putString("unified_place", it.toJson().toString()).apply() }, { routes = arrayListOf(it) }, { webUrl = it })
                        "services" -> LorsaNexServices(language, place, tasks, { saved -> tasks = saved; prefs.edit().putString("unified_tasks", saved.toJson().toString()).apply() }, { route, url -> if (preview == null) context.startCitizenWorkflow(route) else webUrl = url }, { webUrl = it })
                        "map" -> LorsaNexMap(catalog, language, place)
                        "profile" -> LorsaNexProfile(catalog, language, tv, large, { prefs.edit().putBoolean("unified_large_text", it).apply() }, { routes = arrayListOf(it) }, { dialog = "language" }, { routes = arrayListOf("home"); webUrl = it })
                        else -> Unit
                    }
                }
                // The web view wins over dialogs. Picking "federal" in the province dialog opens
                // the help URL and sets the dialog to "profile"; any other province becomes a
                // two-entry stack. Registering stores the account JSON (an empty string if
                // serialising fails), postcode and city. It also clears send_cities and the saved
                // place, marks onboarding done, then opens the social URL.
                if (webUrl != null) SourceWorkflow(title("sources"), webUrl!!, language, { webUrl = null })
                else if (routes.size == 1 && dialog.isNotEmpty()) when (dialog) {
                    "language" -> LorsaNexLanguage(catalog, language) { language = it; prefs.edit().putString("language", it).apply(); dialog = "profile" }
                    "province" -> LorsaNexProvince(catalog, language) { province -> dialog = ""; if (province == "federal") { NativeExternal.open(context, Contract.HELP_URL); dialog = "profile"; } else { routes = arrayListOf("registry", province); dialog = "registry"; } }
                    "register" -> LorsaNexRegister(catalog, language) { account, submitted -> prefs.edit().putString("account", runCatching { account.toJson().toString() }.getOrDefault("")).apply(); prefs.edit().putString("postcode", submitted.postcode).putString("city", submitted.city).remove("send_cities").remove("unified_place").apply(); prefs.edit().putBoolean("onboarding", true).apply(); dialog = ""; NativeExternal.open(context, Contract.SOCIAL_URL); }
                }
            }
        }
    }
}

@Composable private fun BrandLogo() {
    val context = LocalContext.current
    // The asset is decoded once per context, not on every recomposition.
    val bitmap = remember(context) { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) }.asImageBitmap() }
    Image(bitmap, null, Modifier.size(32.dp), contentScale = ContentScale.Fit)
}
