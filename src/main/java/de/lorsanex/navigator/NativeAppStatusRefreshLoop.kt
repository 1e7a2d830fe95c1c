/*
 * Forwards the same lock, preferences and Compose state holders to refreshNativeAppStatus on every
 * pass, so each pass writes into the same refreshing, policy, confirmedCode and nowMillis states.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex

// Refreshes the status once a minute for as long as the scope stays active.
internal suspend fun CoroutineScope.refreshLoop(
    refreshLock: Mutex,
    preferences: SharedPreferences,
    installed: Long,
    context: Context,
    refreshing: MutableState<Boolean>,
    policy: MutableState<NativeAppStatusPolicy?>,
    confirmedCode: MutableState<Long?>,
    nowMillis: MutableLongState
) {
    while (isActive) {
        refreshNativeAppStatus(refreshLock, preferences, installed, context, refreshing, policy, confirmedCode, nowMillis)
        // The first refresh runs at once, not after a minute. Cancelling the scope also ends the
        // loop during this cancellable wait, not only at the isActive check.
        delay(60_000L)
    }
}
