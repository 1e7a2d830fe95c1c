/*
 * Draws one whole screen for the route string `active`, using state holders that the caller owns
 * and passes in. Each page helper gets lambdas that write back into those holders. Changing
 * routesState or another holder recomposes this function with new values. The body is a column
 * with an optional top tab row, a content box whose page is chosen by testing `active` against
 * fixed names and prefixes, and an optional bottom tab row. After the column, overlay dialogs
 * appear when webUrlState holds a URL or dialogState holds "language" or "place".
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Main screen: tabs on top for TV, the active page, tabs at the bottom otherwise,
// followed by the web, language and place dialogs when they are open.
@Composable
private fun lorsaNexAndroidLambda28_0(
    catalog: NativeCatalog,
    dialogState: MutableState<String>,
    languageState: MutableState<String>,
    preferences: SharedPreferences,
    locations: NativeLocations,
    webUrlState: MutableState<String?>,
    tv: Boolean,
    active: String,
    routesState: MutableState<List<String>>,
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
        // so every link they raise goes through lorsaNexAndroidOpenLink with the same webUrlState.
        val openLink: (String) -> Unit = { url -> lorsaNexAndroidOpenLink(webUrlState, url) }
        // On TV the tabs sit above the content; choosing a tab passes a fresh list holding only
        // that tab's id to lorsaNexAndroidLambda14 along with routesState.
        if (tv) {
            NativeTabs(active, lorsaNexAndroidLambda4(languageState), true, { lorsaNexAndroidLambda14(routesState, arrayListOf(it)) })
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
                        lorsaNexAndroidLambda4(languageState),
                        lorsaNexAndroidLambda10(placeState),
                        lorsaNexAndroidLambda7(largeState),
                        lorsaNexAndroidLambda22(tasksState).any { task -> !task.done },
                        { lorsaNexAndroidOpen(routesState, it) },
                        { lorsaNexAndroidLambda17(dialogState, "language") },
                        { lorsaNexAndroidLambda17(dialogState, "place") },
                        { openZenAndroidLambda28_0_0_2_4_0(preferences, largeState) }
                    )
                } else if (active.startsWith("category/")) {
                    // substringAfter('/') keeps everything after the first slash, so
                    // "category/a/b" looks up "a/b"; an unknown id gives a null category, and the
                    // page still opens with an empty title and no body.
                    val category = catalog.category(active.substringAfter('/'))
                    val s: String? = if (category != null) phrase(category, "title", lorsaNexAndroidLambda4(languageState)) else null
                    val s2: String = s ?: ""
                    val s3: String = lorsaNexAndroidLambda4(languageState)
                    NativePage(s2, s3, { lorsaNexAndroidBack(routesState) }) {
                        ScrollBody {
                            if (category != null) {
                                NativeCard(NativeUi.mint) {
                                    openZenAndroidLambda28_0_0_2_6_0_0(category, languageState, this)
                                }
                                // A topic id becomes a row only when catalog.situation resolves
                                // it; the route id is looked up when the row is tapped, and a null
                                // route makes the tap do nothing.
                                for (topicId in values(category.optJSONArray("topicIds"))) {
                                    val situation = catalog.situation(topicId)
                                    if (situation != null) {
                                        NativeRow(
                                            phrase(situation, "title", lorsaNexAndroidLambda4(languageState)),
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
                    // A null topic is still passed to openZenAndroidLambda28_0_0_2_8, so that
                    // helper must handle the missing case under an empty title.
                    val topic = catalog.topic(active.substringAfter('/'))
                    val s4: String? = if (topic != null) phrase(topic, "title", lorsaNexAndroidLambda4(languageState)) else null
                    val s5: String = s4 ?: ""
                    val s6: String = lorsaNexAndroidLambda4(languageState)
                    NativePage(s5, s6, { lorsaNexAndroidBack(routesState) }) {
                        openZenAndroidLambda28_0_0_2_8(topic, routesState, openLink, preferences, languageState, active, placeState, tasksState)
                    }
                } else if (active.startsWith("situation/")) {
                    val situation = catalog.situation(active.substringAfter('/'))
                    // A situation whose destination is a known module shows that module's page.
                    val destination: String? = situation?.optString("destination")?.takeIf { catalog.module(it) != null }
                    if (situation != null && destination != null) {
                        val s11: String = phrase(situation, "title", lorsaNexAndroidLambda4(languageState))
                        val s12: String = lorsaNexAndroidLambda4(languageState)
                        NativePage(s11, s12, { lorsaNexAndroidBack(routesState) }) {
                            openZenAndroidLambda28_0_0_2_11(destination, dialogState, openLink, situation, languageState, placeState)
                        }
                    } else {
                        // Here the situation itself may be null, and it is passed as it is,
                        // together with the catalog, to the fallback page helper.
                        val s14: String? = if (situation != null) phrase(situation, "title", lorsaNexAndroidLambda4(languageState)) else null
                        val s15: String = s14 ?: ""
                        val s16: String = lorsaNexAndroidLambda4(languageState)
                        NativePage(s15, s16, { lorsaNexAndroidBack(routesState) }) {
                            openZenAndroidLambda28_0_0_2_13(situation, catalog, routesState, openLink, preferences, languageState, active, tasksState)
                        }
                    }
                } else if (active == "navigator") {
                    // The title comes from a module stored under the id "navigator" if one exists;
                    // without one the title is empty but the list page still renders.
                    val module = catalog.module(active)
                    val s23: String? = if (module != null) phrase(module, "title", lorsaNexAndroidLambda4(languageState)) else null
                    val s24: String = s23 ?: ""
                    val s25: String = lorsaNexAndroidLambda4(languageState)
                    NativePage(s24, s25, { lorsaNexAndroidBack(routesState) }) {
                        ScrollBody {
                            openZenAndroidLambda28_0_0_2_15_0(title, routesState, catalog, tasksState, languageState, this)
                        }
                    }
                } else if (catalog.module(active) != null) {
                    // The `!!` relies on the lookup in the condition just above having returned
                    // non-null for the same id; the catalog is queried twice.
                    val module = catalog.module(active)!!
                    val s28: String = phrase(module, "title", lorsaNexAndroidLambda4(languageState))
                    val s29: String = lorsaNexAndroidLambda4(languageState)
                    NativePage(s28, s29, { lorsaNexAndroidBack(routesState) }) {
                        openZenAndroidLambda28_0_0_2_17(active, dialogState, openLink, languageState, placeState)
                    }
                } else if (active == "tasks") {
                    val s34: String = title("tasks")
                    val s35: String = lorsaNexAndroidLambda4(languageState)
                    // A back action is given only when the list from lorsaNexAndroidLambda13 has
                    // more than one entry: with one entry the result is null and NativePage gets
                    // no back handler; with two or more, back calls lorsaNexAndroidBack.
                    val back: (() -> Unit)? = if (lorsaNexAndroidLambda13(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(s34, s35, back) {
                        openZenAndroidLambda28_0_0_2_19(routesState, preferences, tasksState, languageState)
                    }
                } else if (active == "news") {
                    val s39: String = title("news")
                    val s40: String = lorsaNexAndroidLambda4(languageState)
                    val back: (() -> Unit)? = if (lorsaNexAndroidLambda13(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(s39, s40, back) {
                        ScrollBody {
                            // Besides the shared state, the news page also receives the Android
                            // context and the tv flag.
                            openZenAndroidLambda28_0_0_2_21_0(title, dialogState, catalog, placeState, webUrlState, context, languageState, tv, this)
                        }
                    }
                } else if (active == "settings") {
                    val s45: String = title("settings")
                    val s46: String = lorsaNexAndroidLambda4(languageState)
                    val back: (() -> Unit)? = if (lorsaNexAndroidLambda13(routesState).size > 1) {
                        { lorsaNexAndroidBack(routesState) }
                    } else null
                    NativePage(s45, s46, back) {
                        ScrollBody {
                            // The settings page is the only page here that receives preferences,
                            // largeState and webUrlState together.
                            openZenAndroidLambda28_0_0_2_23_0(title, dialogState, catalog, routesState, webUrlState, languageState, placeState, largeState, preferences, this)
                        }
                    }
                } else if (active == "emergency") {
                    val s51: String = title("emergency")
                    val s52: String = lorsaNexAndroidLambda4(languageState)
                    // Unlike tasks, news and settings, emergency and family always get a back
                    // action, whatever the size of the route list.
                    NativePage(s51, s52, { lorsaNexAndroidBack(routesState) }) {
                        openZenAndroidLambda28_0_0_2_25(catalog, routesState, languageState)
                    }
                } else if (active == "family") {
                    val s56: String = title("family")
                    val s57: String = lorsaNexAndroidLambda4(languageState)
                    NativePage(s56, s57, { lorsaNexAndroidBack(routesState) }) {
                        openZenAndroidLambda28_0_0_2_27(dialogState, languageState, placeState)
                    }
                }
            }
        }
        // Without TV the tabs sit below the content and use the same route callback as the top
        // row.
        if (!tv) {
            NativeTabs(active, lorsaNexAndroidLambda4(languageState), false, { lorsaNexAndroidLambda14(routesState, arrayListOf(it)) })
        }
    }
    // The web dialog shows whenever webUrlState is non-null; dismissing it writes null back.
    // Turning off the platform default width lets it use the full width, and
    // decorFitsSystemWindows = false lets its content draw behind the system bars.
    lorsaNexAndroidLambda19(webUrlState)?.let { url ->
        Dialog(
            onDismissRequest = { lorsaNexAndroidLambda20(webUrlState, null) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            openZenAndroidLambda28_0_1_1(url, webUrlState, languageState)
        }
    }
    // Because dialogState is one string, at most one of the language and place dialogs is open at
    // a time, and writing "" closes either.
    if (lorsaNexAndroidLambda16(dialogState) == "language") {
        LanguageDialog(
            catalog,
            lorsaNexAndroidLambda4(languageState),
            { lorsaNexAndroidLambda17(dialogState, "") },
            { openZenAndroidLambda28_0_3_0(preferences, languageState, dialogState, it) }
        )
    }
    // Choosing a place passes preferences, placeState and dialogState to
    // lorsaNexAndroidChoosePlace, which receives everything it needs to store the choice and close
    // the dialog.
    if (lorsaNexAndroidLambda16(dialogState) == "place") {
        PlaceDialog(
            locations,
            lorsaNexAndroidLambda4(languageState),
            lorsaNexAndroidLambda10(placeState),
            { lorsaNexAndroidLambda17(dialogState, "") },
            { lorsaNexAndroidChoosePlace(preferences, placeState, dialogState, it) }
        )
    }
}
