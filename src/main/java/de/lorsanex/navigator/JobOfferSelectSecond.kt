/*
 * Invoking it writes the captured entry into offer, making that entry the selected job.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobOfferSelectSecond(
    private val entry: JSONObject,
    private val offer: MutableState<JSONObject?>,
) : () -> Unit { override fun invoke() { offer.value = entry } }
