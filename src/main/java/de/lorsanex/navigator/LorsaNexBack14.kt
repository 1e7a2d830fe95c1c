/*
 * Passes its captured routes state to lorsaNexAndroidBack each time it is invoked.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexBack14(private val routes: MutableState<ArrayList<String>>) : () -> Unit {
    override fun invoke() {
        lorsaNexAndroidBack(routes)
    }
}
