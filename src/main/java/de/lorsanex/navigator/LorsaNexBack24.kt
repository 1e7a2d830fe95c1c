/*
 * Forwards to lorsaNexAndroidBack with the same routes reference on every call.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexBack24(private val routes: MutableState<ArrayList<String>>) : () -> Unit {
    override fun invoke() {
        lorsaNexAndroidBack(routes)
    }
}
