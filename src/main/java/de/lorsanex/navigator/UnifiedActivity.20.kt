/*
 * Builds the Compose bodies for a guide topic and for the document sheet, reading localized
 * strings from JSON objects through phrase and the t lookup. Both bodies start with ReadAndShare,
 * so the text they assemble can be shared or spoken. TopicBody shows the summary, the first step,
 * topic-specific actions, expandable steps, lists, source links, a save toggle and module links.
 * documentBody shows the summary, source links and the document and warning lists. Web links go to
 * onOpenUrl and module jumps go to open, so navigation stays with the caller.
 */
package de.lorsanex.navigator

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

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

/**
 * Lays out the document sheet from lists and sources already resolved by the caller.
 */
@Composable
private fun documentBody(
    summary: String,
    documents: List<String>,
    notices: List<String>,
    source: String,
    sources: List<JSONObject>,
    lang: String,
    t: (String) -> String,
    onOpenUrl: (String) -> Unit,
    scrollBody: ColumnScope
) {
    Text(summary, fontSize = 18.sp)
    // The shared text puts the warnings label as its own line between the lists, e.g. documents
    // [A, B] and notices [N] give "A\nB\n<warnings>\nN".
    ReadAndShare(lang, t("documents"), (documents + t("warnings") + notices).joinToString("\n"))
    // Source link
    if (source.isNotBlank()) {
        // The label comes from the document sheet's source field and falls back to the translated
        // sources label when that field is blank.
        NativeRow(
            NativeUi.catalog.documentSheet.optString("source").ifBlank { t("sources") },
            "link",
            onClick = remember(source, onOpenUrl) { { onOpenUrl(source) } }
        )
    }
    // Additional sources
    sources.forEach { src ->
        src.optString("url").takeIf { it != source }?.let { url ->
            NativeRow(
                phrase(src, "title", lang),
                "link",
                onClick = remember(url, onOpenUrl) { { onOpenUrl(url) } }
            )
        }
    }
    GuideList(t("documents"), documents)
    // The warnings list is drawn only when there are notices, so no empty heading appears.
    if (notices.isNotEmpty()) GuideList(t("warnings"), notices)
}


/** Share the given text through a system chooser or read it aloud. */
@Composable
private fun ReadAndShare(lang: String, heading: String, text: String) {
    val context = LocalContext.current
    // A new speech engine is created whenever lang changes, and the effect keyed on it shuts the
    // old one down, so only one engine stays live.
    val speaker = remember(lang) { TextToSpeech(context) {} }
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Share button
        OutlinedButton(
            onClick = remember(heading, text, context) { {
                // The chooser uses the heading both as its title and as the message subject.
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, heading)
                            putExtra(Intent.EXTRA_TEXT, text)
                        },
                        heading,
                    ),
                )
            } },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text(NativeUi.catalog.ui("share")) }
        // Read-aloud button
        OutlinedButton(
            onClick = remember(speaker, text) { {
                // "de" maps to Locale.GERMAN; any other code is read as a language tag.
                speaker.setLanguage(if (lang == "de") Locale.GERMAN else Locale.forLanguageTag(lang))
                // QUEUE_FLUSH stops whatever is being spoken, so tapping again restarts the text
                // from the beginning.
                speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "read")
            } },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp).semantics { contentDescription = "read-aloud" },
            shape = RoundedCornerShape(16.dp),
        ) { Text(NativeUi.catalog.ui("voice")) }
    }
}
