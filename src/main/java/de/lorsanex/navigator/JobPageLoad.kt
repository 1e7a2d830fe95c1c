/*
 * Fetches the next job search page at the cursor and returns it with the accumulated listings and
 * the server's next cursor.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun loadJobPage(
    active: JobSearch,
    previous: JobPage?,
    cursor: MutableState<String>,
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
