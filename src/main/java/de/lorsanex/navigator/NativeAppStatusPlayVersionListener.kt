/*
 * Bridges a Play Core app-update Task callback into a suspended coroutine, turning the
 * AppUpdateInfo into one nullable version code.
 */
package de.lorsanex.navigator

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.UpdateAvailability
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Resumes with the Play version code, 0 when no update exists, or null when unknown.
internal class NativeAppStatusPlayVersionListener<TResult>(
    private val continuation: CancellableContinuation<Long?>
) : OnCompleteListener<AppUpdateInfo> {
    override fun onComplete(task: Task<AppUpdateInfo>) {
        // If the waiting coroutine was cancelled, the result is dropped instead of being
        // delivered.
        if (!continuation.isActive) return
        // A failed task counts as unknown and ends up as null.
        val info = if (task.isSuccessful) task.result else null
        continuation.resume(
            if (info == null) null else when (info.updateAvailability()) {
                // An update already in progress still reports the offered code, so 42 becomes 42L.
                // Any availability state not listed yields null.
                UpdateAvailability.UPDATE_AVAILABLE,
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> info.availableVersionCode().toLong()
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> 0L
                else -> null
            }
        )
    }
}
