/*
 * Adapts lorsaNexAndroidChangeTasks to a one-argument callback: each new task list is passed along
 * with the captured preferences and the shared tasks state.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class LorsaNexChangeTasks19(
    private val preferences: SharedPreferences,
    private val tasks: MutableState<List<SavedTask>>
) : (List<SavedTask>) -> Unit {
    override fun invoke(next: List<SavedTask>) {
        lorsaNexAndroidChangeTasks(preferences, tasks, next)
    }
}
