/*
 * Wraps the directory back action as a function object holding the four states, so each call runs
 * jobDirectoryScreenBack with them.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobDirectoryBackFirst(
    private val offer: MutableState<JSONObject?>,
    private val savedScreen: MutableState<Boolean>,
    private val request: MutableState<JobSearch?>,
    private val cursor: MutableState<String?>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenBack(offer, savedScreen, request, cursor) } }
