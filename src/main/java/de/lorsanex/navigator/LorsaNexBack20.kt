/*
 * Exposes lorsaNexAndroidBack as a plain callback that is bound to one routes state.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexBack20(private val routes: MutableState<ArrayList<String>>) : () -> Unit {
    override fun invoke() {
        lorsaNexAndroidBack(routes)
    }
}
