/*
 * Invoking it runs lorsaNexAndroidBack on the routes state captured at construction.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexBack22(private val routes: MutableState<ArrayList<String>>) : () -> Unit {
    override fun invoke() {
        lorsaNexAndroidBack(routes)
    }
}
