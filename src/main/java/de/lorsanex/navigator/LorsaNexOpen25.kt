/*
 * Each invocation sends the given route and the captured routes state to lorsaNexAndroidOpen.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexOpen25(private val routes: MutableState<ArrayList<String>>) : (String) -> Unit {
    override fun invoke(route: String) {
        lorsaNexAndroidOpen(routes, route)
    }
}
