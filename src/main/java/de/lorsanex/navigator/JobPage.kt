/*
 * Private pairing of JSONObject listings with a non-null nextCursor string.
 */
package de.lorsanex.navigator

import org.json.JSONObject

private data class JobPage(
    val listings: List<JSONObject>,
    val nextCursor: String
)
