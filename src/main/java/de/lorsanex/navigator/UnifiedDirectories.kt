/*
 * The directories of the unified app's modules "med", "help" and "job". med lists the practices of
 * a specialty within a radius of the chosen place, with their hours and a map; help lists the help
 * places of a category for the place's postcode or a typed query, protected entries with their
 * contacts only; job searches offers through the JobSearch filters, pages them by cursor, opens an
 * offer's details and keeps bookmarks in the "lorsanex" preferences. Requests go through
 * SecureServices; links go to onOpenUrl, phones and e-mails to the dialer and mail app once the
 * directory helpers have accepted them. Back steps offer -> list -> search.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/*
 * Pairs an optional value with loading and failure flags, which default to empty and idle.
 */
private data class DirectoryState<T : Any>(
    val value: T? = null,
    val loading: Boolean = false,
    val failure: Boolean = false
)

/*
 * Private pairing of JSONObject listings with a non-null nextCursor string.
 */
private data class JobPage(
    val listings: List<JSONObject>,
    val nextCursor: String
)

/*
 * Fetches the next job search page at the cursor and returns it with the accumulated listings and
 * the server's next cursor.
 */
private suspend fun loadJobPage(
    active: JobSearch,
    previous: JobPage?,
    cursor: MutableState<String?>,
): JobPage {
    val value = SecureServices.post(
        "job/search",
        active.arguments(cursor.value)
    ) as JSONObject
    return JobPage(
        ((previous?.listings ?: emptyList()) + value.directoryObjects("jobs"))
            .filter { it.directoryValue("refnr").isNotBlank() }
            .distinctBy { it.directoryValue("refnr") },
        value.directoryValue("next_cursor")
    )
}

/*
 * Function object bound to one entry; each invocation passes the preferences, bookmark list state
 * and entry to jobDirectoryScreenToggleSaved.
 */
private class JobOfferBookmarkToggle(
    private val entry: JSONObject,
    private val prefs: SharedPreferences,
    private val bookmarks: MutableState<List<JSONObject>>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenToggleSaved(prefs, bookmarks, entry) } }

/*
 * Holds one entry with the preferences and bookmark state; invoking it calls
 * jobDirectoryScreenToggleSaved for that entry.
 */
private class SavedJobBookmarkToggle(
    private val entry: JSONObject,
    private val prefs: SharedPreferences,
    private val bookmarks: MutableState<List<JSONObject>>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenToggleSaved(prefs, bookmarks, entry) } }

/*
 * Wraps the directory back action as a function object holding the four states, so each call runs
 * jobDirectoryScreenBack with them.
 */
private class JobDirectoryBackHandler(
    private val offer: MutableState<JSONObject?>,
    private val savedScreen: MutableState<Boolean>,
    private val request: MutableState<JobSearch?>,
    private val cursor: MutableState<String?>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenBack(offer, savedScreen, request, cursor) } }

/*
 * Function object that keeps the offer, saved-screen, request and cursor states and hands them to
 * jobDirectoryScreenBack when invoked.
 */
private class JobDirectoryBackButton(
    private val offer: MutableState<JSONObject?>,
    private val savedScreen: MutableState<Boolean>,
    private val request: MutableState<JobSearch?>,
    private val cursor: MutableState<String?>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenBack(offer, savedScreen, request, cursor) } }

/*
 * Maps an index to contentType applied to the item at that position.
 */
private class JobItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }

/*
 * Maps a list index to the key function's result for that item.
 */
private class JobItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }

/*
 * Content-type function that returns null for every item it receives.
 */
private object JobItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * When invoked, stores its captured entry as the current value of offer, selecting that job.
 */
private class JobResultSelect(
    private val entry: JSONObject,
    private val offer: MutableState<JSONObject?>,
) : () -> Unit { override fun invoke() { offer.value = entry } }

/*
 * Invoking it writes the captured entry into offer, making that entry the selected job.
 */
private class SavedJobSelect(
    private val entry: JSONObject,
    private val offer: MutableState<JSONObject?>,
) : () -> Unit { override fun invoke() { offer.value = entry } }

private const val jobBookmarksKey = "job_bookmarks"

/** Adds the entry to the bookmarks, or removes it when one with its refnr is saved, and stores the list. */
private fun jobDirectoryScreenToggleSaved(prefs: SharedPreferences, bookmarks: MutableState<List<JSONObject>>, entry: JSONObject) {
    val id = entry.directoryValue("refnr")
    val saved = bookmarks.value.any { it.directoryValue("refnr") == id }
    bookmarks.value = if (saved) bookmarks.value.filterNot { it.directoryValue("refnr") == id } else bookmarks.value + entry
    prefs.edit().putString(jobBookmarksKey, JSONArray(bookmarks.value).toString()).apply()
}

/** Steps back one level: from an offer to its list, from saved jobs or the result list to the search. */
private fun jobDirectoryScreenBack(
    offer: MutableState<JSONObject?>,
    savedScreen: MutableState<Boolean>,
    request: MutableState<JobSearch?>,
    cursor: MutableState<String?>,
) {
    when {
        offer.value != null -> offer.value = null
        savedScreen.value -> savedScreen.value = false
        else -> {
            request.value = null
            cursor.value = null
        }
    }
}

/**
 * Runs one request into state: loading first, then the value or the failure flag. With keep, the
 * value shown so far stays during loading and after a failure, and block receives it.
 */
private suspend fun <T : Any> directoryLoad(
    state: MutableState<DirectoryState<T>>,
    keep: Boolean = false,
    block: suspend (T?) -> T
) {
    val kept = state.value.value.takeIf { keep }
    state.value = DirectoryState(kept, loading = true)
    state.value = try {
        DirectoryState(block(kept))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DirectoryState(kept, failure = true)
    }
}

/** Posts a directory search and returns its "items" entries. */
private suspend fun directoryItems(route: String, vararg arguments: Pair<String, Any?>): List<JSONObject> =
    (SecureServices.post(route, directoryArguments(*arguments)) as? JSONObject)?.directoryObjects("items")
        ?: throw SecureServiceException("invalid_response")

@Composable
fun UnifiedDirectories(
    module: String,
    lang: String,
    place: NativePlace?,
    onPlace: () -> Unit,
    onOpenUrl: (String) -> Unit,
    initialSpecialty: String? = null
) {
    val context = LocalContext.current
    val copy = remember(context) { DirectoryCopy.load(context) }
    when (module) {
        "med" -> MedDirectory(copy, lang, place, onPlace, onOpenUrl, initialSpecialty)
        "help" -> HelpDirectory(copy, lang, place, onPlace, onOpenUrl)
        else -> JobDirectory(copy, lang, place, onPlace, onOpenUrl)
    }
}

@Composable
fun DirectoryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    NativePill(label, modifier, onClick = onClick)

@Composable
private fun DirectoryList(content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    contentPadding = PaddingValues(bottom = 18.dp),
    content = content
)

/** The chosen place as a row that opens the place dialog; without a place it asks for one. */
private fun LazyListScope.placeItem(place: NativePlace?, t: (String) -> String, onPlace: () -> Unit) = item {
    NativeRow(place?.label ?: t("city"), "pin", onPlace, if (place == null) t("placeNeeded") else null)
}

/** Loading, failure and empty texts of a request. */
private fun LazyListScope.stateItem(state: DirectoryState<*>, empty: Boolean, t: (String) -> String) {
    val text = when {
        state.loading -> t("loading")
        state.failure -> t("searchFailed")
        state.value != null && empty -> t("noResults")
        else -> return
    }
    item { Text(text, color = if (state.failure) NativeUi.danger else NativeUi.muted) }
}

@Composable
private fun DirectoryChoices(options: List<Pair<String, String>>, selected: (String) -> Boolean, onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            NativePill(label, background = if (selected(value)) NativeUi.mint else NativeUi.surface, onClick = { onPick(value) })
        }
    }
}

/** One entry: its title, its non-blank detail lines and its checked contacts. */
@Composable
private fun DirectoryEntry(title: String, lines: List<String>, entry: JSONObject, t: (String) -> String, onOpenUrl: (String) -> Unit) {
    NativeCard {
        Text(title, color = NativeUi.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        lines.filter { it.isNotBlank() }.forEach { Text(it, color = NativeUi.muted) }
        DirectoryContacts(entry, t, onOpenUrl)
    }
}

@Composable
private fun DirectoryContacts(entry: JSONObject, t: (String) -> String, onOpenUrl: (String) -> Unit) {
    val context = LocalContext.current
    val start = { action: String, uri: String ->
        runCatching { context.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        Unit
    }
    (entry.directoryStrings("websites") + entry.directoryStrings("website")).mapNotNull(::safeDirectoryWebsite).distinct()
        .forEach { url -> DirectoryButton(t("website"), { onOpenUrl(url) }) }
    (entry.directoryStrings("phones") + entry.directoryStrings("phone")).mapNotNull(::directoryPhone).distinct()
        .forEach { number -> DirectoryButton(number, { start(Intent.ACTION_DIAL, "tel:$number") }) }
    (entry.directoryStrings("emails") + entry.directoryStrings("email")).mapNotNull(::directoryEmail).distinct()
        .forEach { mail -> DirectoryButton(mail, { start(Intent.ACTION_SENDTO, "mailto:$mail") }) }
}

@Composable
private fun MedDirectory(
    copy: DirectoryCopy,
    lang: String,
    place: NativePlace?,
    onPlace: () -> Unit,
    onOpenUrl: (String) -> Unit,
    initialSpecialty: String?
) {
    val t = { key: String -> copy.localize(key, lang) }
    var specialty by rememberSaveable { mutableStateOf(initialSpecialty?.takeIf { it in medCategories }) }
    var radius by rememberSaveable { mutableIntStateOf(10) }
    val found = remember { mutableStateOf(DirectoryState<List<JSONObject>>()) }
    LaunchedEffect(specialty, radius, place, lang) {
        val chosen = specialty ?: return@LaunchedEffect
        val at = place ?: return@LaunchedEffect
        directoryLoad(found) {
            directoryItems(
                "med/search", "lat" to at.lat, "lon" to at.lon, "radius_km" to radius,
                "category" to medCategories[chosen], "lang" to lang, "limit" to 50
            )
        }
    }
    DirectoryList {
        placeItem(place, t, onPlace)
        val chosen = specialty
        if (chosen == null) {
            item { Text(t("chooseDoctor"), fontWeight = FontWeight.Bold) }
            items(medCategories.keys.toList()) { key -> NativeRow(t(key.ifEmpty { "all" }), "med", { specialty = key }) }
            return@DirectoryList
        }
        item {
            DirectoryButton(t("backToSpecialties"), {
                specialty = null
                found.value = DirectoryState()
            })
        }
        item {
            Text(t(chosen.ifEmpty { "all" }), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(t("radiusHint"), color = NativeUi.muted)
            DirectoryChoices(listOf(5, 10, 25, 50).map { "$it" to "$it km" }, { it == "$radius" }) { radius = it.toInt() }
        }
        if (place == null) return@DirectoryList
        val entries = found.value.value.orEmpty()
        stateItem(found.value, entries.isEmpty(), t)
        val center = DirectoryPoint.at(place.lat, place.lon, place.label)
        if (center != null && entries.isNotEmpty()) item {
            val points = entries.mapNotNull {
                DirectoryPoint.at(it.optDouble("latitude"), it.optDouble("longitude"), copy.medicalName(it.directoryValue("name"), lang))
            }
            DirectoryMapView(center, points, radius, copy, lang, onOpenUrl)
        }
        items(entries) { entry ->
            DirectoryEntry(
                copy.medicalName(entry.directoryValue("name"), lang),
                listOf(
                    entry.helpAddress(),
                    directoryDistance(entry.optDouble("distance_km"), lang),
                    copy.medicalHours(entry.directoryValue("opening_hours"), lang)
                ),
                entry, t, onOpenUrl
            )
        }
    }
}

@Composable
private fun HelpDirectory(copy: DirectoryCopy, lang: String, place: NativePlace?, onPlace: () -> Unit, onOpenUrl: (String) -> Unit) {
    val t = { key: String -> copy.localize(key, lang) }
    var category by rememberSaveable { mutableStateOf("all") }
    var query by rememberSaveable { mutableStateOf("") }
    var searched by rememberSaveable { mutableStateOf("") }
    val found = remember { mutableStateOf(DirectoryState<List<JSONObject>>()) }
    // A typed query wins over the place's postcode.
    val q = searched.ifBlank { place?.plz.orEmpty() }
    LaunchedEffect(q, lang) {
        if (q.isNotBlank()) directoryLoad(found) { directoryItems("help/search", "q" to q, "lang" to lang, "limit" to 50) }
    }
    val entries = found.value.value.orEmpty()
        .filter { category == "all" || it.directoryValue("category").equals(category, true) }
    DirectoryList {
        placeItem(place, t, onPlace)
        item { DirectoryChoices(helpCategories.map { it to t(it) }, { it == category }) { category = it } }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().tvFieldNavigation(), label = { Text(t("query")) }, singleLine = true)
            DirectoryButton(t("search"), { searched = query.trim() })
        }
        stateItem(found.value, entries.isEmpty(), t)
        val center = place?.let { DirectoryPoint.at(it.lat, it.lon, it.label) }
        val points = entries.mapNotNull { it.helpPoint(it.directoryValue("display_name").ifBlank { it.directoryValue("name_de") }) }
        if (center != null && points.isNotEmpty()) item { DirectoryMapView(center, points, null, copy, lang, onOpenUrl) }
        items(entries) { entry ->
            DirectoryEntry(
                entry.directoryValue("display_name").ifBlank { entry.directoryValue("name_de") },
                listOf(
                    if (entry.isProtectedHelpEntry()) t("protected") else entry.helpAddress(),
                    entry.directoryValue("category").takeIf { it in helpCategories }?.let(t).orEmpty()
                ),
                entry, t, onOpenUrl
            )
        }
    }
}

@Composable
private fun JobDirectory(copy: DirectoryCopy, lang: String, place: NativePlace?, onPlace: () -> Unit, onOpenUrl: (String) -> Unit) {
    val t = { key: String -> copy.localize(key, lang) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember(context) { context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE) }
    val bookmarks = remember(prefs) {
        mutableStateOf(runCatching { JSONArray(prefs.getString(jobBookmarksKey, null) ?: "[]") }.getOrNull().directoryObjects())
    }
    val offer = remember { mutableStateOf<JSONObject?>(null) }
    val savedScreen = remember { mutableStateOf(false) }
    val request = remember { mutableStateOf<JobSearch?>(null) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val pages = remember { mutableStateOf(DirectoryState<JobPage>()) }
    val details = remember { mutableStateOf(DirectoryState<JSONObject>()) }
    val occupations = remember { mutableStateOf(DirectoryState<List<JSONObject>>()) }
    val lookup = remember { mutableStateOf<Job?>(null) }
    var radius by rememberSaveable { mutableIntStateOf(25) }
    var minimumLevel by rememberSaveable { mutableIntStateOf(1) }
    var germanLevel by rememberSaveable { mutableStateOf("unknown") }
    var employment by remember { mutableStateOf(emptySet<String>()) }
    var term by rememberSaveable { mutableStateOf("") }
    DisposableEffect(Unit) { RequestJobDisposable(lookup) }
    val back = remember { JobDirectoryBackHandler(offer, savedScreen, request, cursor) }
    val backButton = remember { JobDirectoryBackButton(offer, savedScreen, request, cursor) }
    BackHandler(offer.value != null || savedScreen.value || request.value != null, back)
    // A new search starts with a null cursor; a cursor from "more" appends the next page.
    LaunchedEffect(request.value, cursor.value) {
        val active = request.value ?: return@LaunchedEffect
        directoryLoad(pages, keep = cursor.value != null) { previous -> loadJobPage(active, previous, cursor) }
    }
    LaunchedEffect(offer.value, lang) {
        val id = offer.value?.directoryValue("refnr") ?: return@LaunchedEffect
        directoryLoad(details) { SecureServices.post("job/details", directoryArguments("id" to id, "lang" to lang)) as JSONObject }
    }
    val search = { occupation: String? ->
        if (place != null) {
            cursor.value = null
            request.value = JobSearch(place.plz, radius, lang, germanLevel, minimumLevel, employment, occupation)
        }
    }
    val jobLines = { job: JSONObject ->
        listOf(
            job.directoryValue("employer"),
            job.helpAddress(),
            directoryDistance(job.optDouble("distance_km"), lang),
            listOfNotNull(
                job.directoryValue("employment_form").takeIf { it in jobForms }?.let(t),
                job.optInt("level").takeIf { it in 1..4 }?.let { t("level$it") },
                t("remote").takeIf { job.optBoolean("remote") }
            ).joinToString(" · ")
        )
    }
    val selected = offer.value
    DirectoryList {
        when {
            selected != null -> {
                item { DirectoryButton(t("back"), backButton) }
                val job = details.value.value?.takeIf { it.directoryValue("refnr") == selected.directoryValue("refnr") } ?: selected
                item {
                    DirectoryEntry(job.directoryValue("title"), jobLines(job) + job.directoryValue("description"), job, t, onOpenUrl)
                }
                stateItem(details.value, false, t)
                item {
                    val saved = bookmarks.value.any { it.directoryValue("refnr") == selected.directoryValue("refnr") }
                    DirectoryButton(t(if (saved) "removeJob" else "saveJob"), JobOfferBookmarkToggle(selected, prefs, bookmarks))
                }
            }
            savedScreen.value -> {
                item { DirectoryButton(t("back"), backButton) }
                item { Text(t("savedJobs"), fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                val saved = bookmarks.value
                if (saved.isEmpty()) item { Text(t("noSavedJobs"), color = NativeUi.muted) }
                items(saved.size, JobItemsKey({ (it as JSONObject).directoryValue("refnr") }, saved), JobItemsContentType(JobItemsNoContentType, saved)) { index ->
                    val entry = saved[index]
                    NativeRow(entry.directoryValue("title"), "job", SavedJobSelect(entry, offer), entry.directoryValue("employer"))
                    DirectoryButton(t("removeJob"), SavedJobBookmarkToggle(entry, prefs, bookmarks))
                }
            }
            request.value != null -> {
                item { DirectoryButton(t("back"), backButton) }
                val page = pages.value.value
                val listings = page?.listings.orEmpty()
                items(listings.size, JobItemsKey({ (it as JSONObject).directoryValue("refnr") }, listings), JobItemsContentType(JobItemsNoContentType, listings)) { index ->
                    val entry = listings[index]
                    NativeRow(entry.directoryValue("title"), "job", JobResultSelect(entry, offer), jobLines(entry).filter { it.isNotBlank() }.joinToString("\n"))
                }
                stateItem(pages.value, listings.isEmpty(), t)
                if (page != null && page.nextCursor.isNotBlank() && !pages.value.loading) {
                    item { DirectoryButton(t("showMore"), { cursor.value = page.nextCursor }) }
                }
            }
            else -> {
                placeItem(place, t, onPlace)
                item { DirectoryButton("${t("savedJobs")} (${bookmarks.value.size})", { savedScreen.value = true }) }
                if (place == null) return@DirectoryList
                item {
                    Text(t("filters"), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(t("radius"), color = NativeUi.muted)
                    DirectoryChoices(listOf(10, 25, 50, 100).map { "$it" to "$it km" }, { it == "$radius" }) { radius = it.toInt() }
                    Text(t("minimumLevel"), color = NativeUi.muted)
                    DirectoryChoices((1..4).map { "$it" to t("level$it") }, { it == "$minimumLevel" }) { minimumLevel = it.toInt() }
                    Text(t("germanLevel"), color = NativeUi.muted)
                    DirectoryChoices(listOf("unknown", "A1", "A2", "B1", "B2", "C1").map { it to if (it == "unknown") t("anyLevel") else it }, { it == germanLevel }) { germanLevel = it }
                    DirectoryChoices(jobForms.map { it to t(it) }, { it in employment }) { form ->
                        employment = if (form in employment) employment - form else employment + form
                    }
                }
                item { NativePrimary(t("allJobs"), { search(null) }, Modifier.fillMaxWidth()) }
                item {
                    Text(t("byOccupation"), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(term, { term = it }, Modifier.fillMaxWidth().tvFieldNavigation(), label = { Text(t("query")) }, singleLine = true)
                    DirectoryButton(t("search"), {
                        val typed = term.trim()
                        if (typed.isNotEmpty()) {
                            lookup.value?.cancel()
                            lookup.value = scope.launch { directoryLoad(occupations) { jobTermLookup(copy, typed, lang) } }
                        }
                    })
                }
                val found = occupations.value.value.orEmpty()
                stateItem(occupations.value, found.isEmpty(), t)
                items(found) { occupation ->
                    NativeRow(occupation.directoryValue("name").ifBlank { occupation.directoryValue("kldb_code") }, "job", {
                        search(occupation.directoryValue("kldb_code"))
                    })
                }
            }
        }
    }
}
