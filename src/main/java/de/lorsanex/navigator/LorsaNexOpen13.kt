/*
 * Captures the shared routes state so that a route string alone invokes lorsaNexAndroidOpen.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexOpen13(private val routes: MutableState<ArrayList<String>>) : (String) -> Unit {
    override fun invoke(route: String) {
        lorsaNexAndroidOpen(routes, route)
    }
}
