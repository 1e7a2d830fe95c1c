/*
 * Lets callers open a route by string, forwarding it together with the shared routes state.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexOpen2(private val routes: MutableState<ArrayList<String>>) : (String) -> Unit {
    override fun invoke(route: String) {
        lorsaNexAndroidOpen(routes, route)
    }
}
