/*
 * Captures the scope, the loading, code, results and error states and the NativeLocations source
 * as a no-argument callback.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PlaceDialogFindAction2(private val scope: CoroutineScope, private val loading: MutableState<kotlin.Boolean>, private val code: MutableState<String>, private val results: MutableState<List<NativePlace>?>, private val error: MutableState<kotlin.Boolean>, private val locations: NativeLocations) : () -> kotlin.Unit {
  override fun invoke() {
    // Each call passes the same captured holders to PlaceDialog$find, so it acts on whatever
    // values they hold at that moment.
    `PlaceDialog$find`(scope, loading, code, results, error, locations)
  }
}
