/*
 * Turns the shared routes state into a one-string callback, so each call passes the routes state
 * and the given route to lorsaNexAndroidOpen.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import java.util.ArrayList

private class LorsaNexOpenRoute(private val routes: MutableState<ArrayList<String>>) : (kotlin.String) -> kotlin.Unit {
  override fun invoke(route: String) {
    lorsaNexAndroidOpen(routes, route)
  }
}
