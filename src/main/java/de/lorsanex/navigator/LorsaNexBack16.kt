/*
 * A no-argument callback that forwards the shared routes state to lorsaNexAndroidBack.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

internal class LorsaNexBack16(private val routes: MutableState<ArrayList<String>>) : () -> Unit {
    override fun invoke() {
        lorsaNexAndroidBack(routes)
    }
}
