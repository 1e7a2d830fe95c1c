/*
 * Adapts wasteJpeg to a suspend task type that takes a CoroutineScope and yields the image bytes.
 */
package de.lorsanex.navigator

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class ReadJpegTask(private val context: Context, private val uri: Uri) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        return wasteJpeg(context, uri)
    }
}
