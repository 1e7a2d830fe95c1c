/*
 * Performs a single status refresh with the same arguments the periodic loop passes, for callers
 * that need one immediate update instead of a repeating one.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshOnce(
    refreshLock: Mutex, preferences: SharedPreferences, installed: Long, context: Context,
    refreshing: MutableState<Boolean>, policy: MutableState<NativeAppStatusPolicy?>,
    confirmedCode: MutableState<Long?>, nowMillis: MutableLongState
) {
    // Suspends until that refresh returns, with no delay or repetition added.
    refreshNativeAppStatus(refreshLock, preferences, installed, context, refreshing, policy, confirmedCode, nowMillis)
}
