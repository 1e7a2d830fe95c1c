/*
 * Bundles the preferences, the current place state and the dialog state into a callback that takes
 * the chosen NativePlace.
 */
package de.lorsanex.navigator

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class LorsaNexSetPlace(private val preferences: SharedPreferences, private val place: MutableState<NativePlace?>, private val dialog: MutableState<String>) : (NativePlace) -> kotlin.Unit {
  override fun invoke(selected: NativePlace) {
    // All three captured holders plus the selection go to lorsaNexAndroidSetPlace together.
    lorsaNexAndroidSetPlace(preferences, place, dialog, selected)
  }
}
