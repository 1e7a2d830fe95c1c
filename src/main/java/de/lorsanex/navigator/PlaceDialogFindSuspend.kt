/*
 * Serves as a suspending block that runs in a coroutine scope and returns the list from
 * locations.find.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Looks up the places for the entered code.
private class PlaceDialogFindSuspend(private val locations: NativeLocations, private val code: MutableState<String>) : suspend (CoroutineScope) -> List<NativePlace> {
  override suspend fun invoke(scope: CoroutineScope): List<NativePlace> {
    // The query is what PlaceDialog$lambda$1 derives from the code state at invocation time, not
    // when this object was built.
    return locations.find(`PlaceDialog$lambda$1`(code))
  }
}
