/*
 * Holds one entry with the preferences and bookmark state; invoking it calls
 * jobDirectoryScreenToggleSaved for that entry.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobBookmarkToggleSecond(
    private val entry: JSONObject,
    private val prefs: SharedPreferences,
    private val bookmarks: MutableState<List<JSONObject>>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenToggleSaved(prefs, bookmarks, entry) } }
