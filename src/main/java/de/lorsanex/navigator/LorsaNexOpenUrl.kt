/*
 * Turns the web URL state into a one-string callback that passes the state and the given URL to
 * lorsaNexAndroidOpenUrl.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

private class LorsaNexOpenUrl(private val webUrl: MutableState<String?>) : (kotlin.String) -> kotlin.Unit {
  override fun invoke(url: String) {
    lorsaNexAndroidOpenUrl(webUrl, url)
  }
}
