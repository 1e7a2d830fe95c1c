/*
 * Builds two Compose screens: a postcode search dialog and a detail page for one topic read from a
 * JSON object. The dialog holds no state of its own; the caller owns the code, results, error and
 * loading states, and a search coroutine on the caller's scope writes back into them. The topic
 * page reads localized texts, steps, documents, notices and actions from the JSON. It lays them
 * out as a header card, a step list, action buttons and a checklist of rows whose taps send text
 * to copy, save the sheet or open a URL.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
            runCatching { locations.postcode(code.value) }.onSuccess { found -> results.value = found; loading.value = false }.onFailure { error.value = true; loading.value = false }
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
private fun TopicBody(topic: JSONObject, lang: String, place: NativePlace, open: (String) -> Unit, onOpenUrl: (String) -> Unit, save: () -> Unit, saved: Boolean) {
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
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    ScrollBody {
        val context = LocalContext.current
        Column(Modifier.width(820.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(32.dp), colors = CardDefaults.cardColors(Color.White), border = BorderStroke(1.dp, Color(0xFFD7DDE4)), elevation = CardDefaults.cardElevation(0.dp)) { Column(Modifier.padding(30.dp), verticalArrangement = Arrangement.spacedBy(17.dp)) {
                NativeIcon(topic.optString("icon", "info"), Color(0xFF22A166), Modifier.size(58.dp))
                NativeBadge(t("information"), Color(0xFF22A166))
                Text(title, fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Black); Text(summary, fontSize = 17.sp, lineHeight = 25.sp, color = Color(0xFF334155))
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(Color(0xFFE9F8EF)), elevation = CardDefaults.cardElevation(0.dp)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) { Text(t("yourLocation"), color = Color(0xFF16784F), fontWeight = FontWeight.Black); Text(place.displayName, fontSize = 21.sp, fontWeight = FontWeight.Black) } }
            } }
            NativeSectionTitle(t("what"))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) { steps.forEach { step -> Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(Color.White), border = BorderStroke(1.dp, Color(0xFFD7DDE4)), elevation = CardDefaults.cardElevation(0.dp)) { Row(Modifier.padding(17.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) { NativeIcon("pin", Color(0xFF22A166), Modifier.size(31.dp), false); Text(step.phrase("text", lang), fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp, modifier = Modifier.weight(1f)) } } } }
            val actions = topic.optJSONArray("actions").objects()
            // The primary button prefers the first action whose type is not openUrl and falls back
            // to the first action of any type. With [openUrl, office] it picks office; with only
            // [openUrl] it picks openUrl.
            val localAction = actions.firstOrNull { it.optString("type") != "openUrl" }
            val primaryAction = localAction ?: actions.firstOrNull()
            // With no actions the button is disabled and labelled "information". Otherwise it
            // opens "office:" plus the action type, and a blank type gives "office:office".
            NativePrimary(if (primaryAction == null) t("information") else t("localOffices"), { if (primaryAction == null) open("back") else open("office:${primaryAction.optString("type").ifBlank { "office" }}") }, Modifier.fillMaxWidth(), primaryAction != null, 30.dp)
            // The website button appears only when there are at least two actions. It opens the
            // URL of the last one.
            if (actions.size > 1) NativeSecondary(t("officialWebsite"), { onOpenUrl(actions.last().optString("url")) }, Modifier.fillMaxWidth(), heightValue = 64.dp)
            NativeSectionTitle(t("readySheet"))
            NativeCard {
                // Document and notice rows pass their own text to copy, together with the
                // localized "copied" confirmation.
                documents.forEach { document -> NativeRow(document, "doc", { copy(context, document, t("copied")) }, t("long")) }
                notices.forEach { notice -> NativeRow(notice, "info", { copy(context, notice, t("copied")) }, t("long")) }
                // The copied text joins the topic phrase and the first step, e.g. "Topic – first
                // step".
                NativeRow(t("bringCurrent"), "info", { copy(context, "${topic.phrase("topic", lang)} – $first", t("copied")) }, t("long"))
                // The label and icon follow saved, and the subtitle always shows the first step.
                NativeRow(if (saved) t("saved") else t("saveSheet"), if (saved) "check" else "save", save, first)
                // The tap opens the topic's source, while the subtitle shows the last action's
                // URL, or an empty string when there are no actions.
                NativeRow(t("officialWebsite"), "web", { onOpenUrl(source) }, actions.lastOrNull()?.optString("url").orEmpty())
            }
        }
    }
}
