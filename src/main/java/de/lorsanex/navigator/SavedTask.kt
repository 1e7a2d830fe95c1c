/*
 * Holds one saved task and serializes its four fields into a JSONObject under matching keys.
 */
package de.lorsanex.navigator

import org.json.JSONObject

internal data class SavedTask(
    val id: String,
    val title: String,
    val route: String?,
    val done: Boolean,
) {
    fun encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("route", route)
        .put("done", done)
}
