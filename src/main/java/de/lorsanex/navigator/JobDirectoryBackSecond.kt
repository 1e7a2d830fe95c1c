/*
 * Function object that keeps the offer, saved-screen, request and cursor states and hands them to
 * jobDirectoryScreenBack when invoked.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class JobDirectoryBackSecond(
    private val offer: MutableState<JSONObject?>,
    private val savedScreen: MutableState<Boolean>,
    private val request: MutableState<JobSearch?>,
    private val cursor: MutableState<String?>,
) : () -> Unit { override fun invoke() { jobDirectoryScreenBack(offer, savedScreen, request, cursor) } }
