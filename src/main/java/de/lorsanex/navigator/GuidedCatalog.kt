/*
 * Loads a guided navigation catalog from a JSON asset chosen by language and parses it into maps
 * of nodes and offices keyed by id. load() picks the asset file and hands its text to parse(),
 * which reads the nodes array, the offices object and the start id list in turn, then assembles
 * the catalog. Nodes refer to each other by string ids in the next fields of choices and nodes,
 * and node() resolves those ids. parse() does not check that the referenced ids exist.
 */
package de.lorsanex.navigator

import android.content.Context
import org.json.JSONObject

data class GuidedCatalog(
    val version: String,
    val verifiedAt: String,
    val startIds: List<String>,
    val nodes: Map<String, GuidedNode>,
    val offices: Map<String, GuidedOffice>
) {
    /**
     * Returns null both for a null id and for an id absent from nodes, so a caller following a
     * next link must handle a dangling reference.
     */
    fun node(id: String?): GuidedNode? = id?.let(nodes::get)

    companion object {
        fun load(context: Context, language: String = "ru"): GuidedCatalog {
            // A language not in UiText.languages falls back to "ru" rather than producing a file
            // name for it.
            val code = if (language in UiText.languages) language else "ru"
            // A listed code such as "de" maps to guided-navigator.de.json, while "ru" uses the
            // unsuffixed base file.
            val asset = if (code == "ru") "guided-navigator.json" else "guided-navigator.$code.json"
            // use closes the reader even if readText throws; a missing asset or malformed JSON
            // surfaces as an exception to the caller.
            return parse(context.assets.open(asset).bufferedReader().use { it.readText() })
        }

        fun parse(text: String): GuidedCatalog {
            // Required keys are read with get* calls, which throw JSONException when a key is
            // absent or has the wrong type. Optional keys use opt* or stringOrNull.
            val root = JSONObject(text)
            val nodes = buildMap {
                val array = root.getJSONArray("nodes")
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val choices = buildList {
                        // A node without a choices array gets an empty list. return@buildList
                        // leaves only this builder lambda, not parse.
                        val choiceArray = item.optJSONArray("choices") ?: return@buildList
                        for (choiceIndex in 0 until choiceArray.length()) {
                            val choice = choiceArray.getJSONObject(choiceIndex)
                            add(GuidedChoice(
                                choice.getString("id"),
                                choice.getString("title"),
                                choice.stringOrNull("subtitle"),
                                choice.getString("next")
                            ))
                        }
                    }
                    val documents = buildList {
                        val documentArray = item.optJSONArray("documents") ?: return@buildList
                        for (documentIndex in 0 until documentArray.length()) {
                            val document = documentArray.getJSONObject(documentIndex)
                            add(GuidedDocument(
                                document.getString("id"),
                                document.getString("title"),
                                document.getString("detail"),
                                document.getString("missing")
                            ))
                        }
                    }
                    val sources = buildList {
                        val sourceArray = item.optJSONArray("sourceURLs") ?: return@buildList
                        for (sourceIndex in 0 until sourceArray.length()) {
                            add(sourceArray.getString(sourceIndex))
                        }
                    }
                    // Arguments are positional, so their order must match the GuidedNode
                    // constructor exactly. symbol defaults to "circle" and scope to "federal" when
                    // absent.
                    val node = GuidedNode(
                        item.getString("id"), item.getString("title"), item.getString("body"),
                        item.getString("kind"), item.optString("symbol", "circle"),
                        choices, documents, sources, item.optString("scope", "federal"),
                        item.stringOrNull("officeID"), item.stringOrNull("actionTitle"),
                        item.stringOrNull("actionURL"), item.stringOrNull("secondaryTitle"),
                        item.stringOrNull("secondaryURL"), item.stringOrNull("next"),
                        item.stringOrNull("germanPhrase"), item.stringOrNull("warning"),
                        item.stringOrNull("afterward"), item.stringOrNull("localActionTitle"),
                        item.stringOrNull("localActionURL"), item.stringOrNull("localActionARS")
                    )
                    // A duplicate node id overwrites the earlier entry, so the last node with that
                    // id wins.
                    put(node.id, node)
                }
            }
            val offices = buildMap {
                val officeObject = root.getJSONObject("offices")
                // Office ids come from the object's keys and are also passed into each
                // GuidedOffice, so the map key and the stored id always agree.
                val keys = officeObject.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val item = officeObject.getJSONObject(id)
                    put(id, GuidedOffice(
                        id, item.getString("name"), item.getString("url"),
                        item.getString("finderURL"), item.getString("verifiedAt"),
                        item.stringOrNull("address"), item.stringOrNull("phone"),
                        item.stringOrNull("territoryARS"), item.stringOrNull("note")
                    ))
                }
            }
            // startIDs is required, but an empty array still yields an empty list rather than an
            // error.
            val starts = root.getJSONArray("startIDs").let { array ->
                List(array.length()) { index -> array.getString(index) }
            }
            // The catalog is built only after every section has parsed, so one malformed section
            // aborts the whole load.
            return GuidedCatalog(
                root.getString("version"),
                root.getString("verifiedAt"),
                starts,
                nodes,
                offices
            )
        }
    }
}
