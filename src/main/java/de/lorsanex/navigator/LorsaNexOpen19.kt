/*
 * Adapts lorsaNexAndroidOpen to a one-argument callback, pairing each route with the captured
 * routes state.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexOpen19(private val routes: MutableState<ArrayList<String>>) : (String) -> Unit {
    override fun invoke(route: String) {
        lorsaNexAndroidOpen(routes, route)
    }
}
