/*
 * Wraps the shared routes state as a no-argument callback that hands it to lorsaNexAndroidBack on
 * every call.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import java.util.ArrayList

private class LorsaNexBack1(private val routes: MutableState<ArrayList<String>>) : () -> kotlin.Unit {
  override fun invoke() {
    lorsaNexAndroidBack(routes)
  }
}
