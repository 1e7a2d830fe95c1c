/*
 * Wraps the camera call as a no-argument callback, so it can be passed wherever a plain `() ->
 * Unit` is expected.
 */
package de.lorsanex.navigator

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraAction(
    private val canCapture: Boolean, private val context: Context, private val capture: ManagedActivityResultLauncher<Uri, Boolean>, private val capturedFile: MutableState<String>, private val feedback: MutableState<String>
) : () -> Unit {
    /**
     * Each invocation passes the same captured objects to openCamera, so repeated calls reuse
     * them.
     */
    override fun invoke() { openCamera(canCapture, context, capture, capturedFile, feedback) }
}
