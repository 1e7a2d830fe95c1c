/*
 * When invoked, stores its captured entry as the current value of offer, selecting that job.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobOfferSelectFirst(
    private val entry: JSONObject,
    private val offer: MutableState<JSONObject?>,
) : () -> Unit { override fun invoke() { offer.value = entry } }
