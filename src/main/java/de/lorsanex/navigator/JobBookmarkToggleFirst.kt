/*
 * Function object bound to one entry; each invocation passes the preferences, bookmark list state
 * and entry to jobDirectoryScreenToggleSaved.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobBookmarkToggleFirst(
    private val entry: JSONObject,
    private val prefs: SharedPreferences,
    private val bookmarks: MutableState<List<JSONObject>>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenToggleSaved(prefs, bookmarks, entry) } }
