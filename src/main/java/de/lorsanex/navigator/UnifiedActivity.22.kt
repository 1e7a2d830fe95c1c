/*
 * Renders a situation screen's body in Compose: an optional destination link, the instruction's
 * intro, first step, steps, documents, authorities, warning and sources, then related situations,
 * a save row and help and doc links. situationBodyContent reads the situation and instruction
 * JSON, looks up titles in NativeCatalog and sends all navigation through open. GuideList draws
 * each list section as a card.
 */
package de.lorsanex.navigator

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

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
        NativeRow(title, iconName = id, onClick = remember(open, route) { { open(route) } })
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
            NativeRow(host.ifBlank { t("sources") }, iconName = "page", onClick = remember(onOpenUrl, source) { { onOpenUrl(source) } })
        }
    }
    val related = values(situation.optJSONArray("related"))
    if (related.isNotEmpty()) Text(t("related"), fontWeight = FontWeight.Bold)
    related.forEach { id -> catalog.situation(id)?.let { row ->
        NativeRow(phrase(row, "title", lang), iconName = "navigator", onClick = remember(catalog, id, open) { {
            // The route is looked up on click, so an id without a route does nothing.
            catalog.routeId(id)?.let(open)
        } })
    } }
    NativeRow(t(if (saved) "saved" else "save"), iconName = "save", onClick = save)
    // These rows need help and doc modules in the catalog, because the non-null assertion throws
    // otherwise.
    NativeRow(catalog.module("help")!!.let { phrase(it, "title", lang) }, iconName = "help", onClick = remember(open) { { open("help") } })
    NativeRow(catalog.module("doc")!!.let { phrase(it, "title", lang) }, iconName = "doc", onClick = remember(open) { { open("doc") } })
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
