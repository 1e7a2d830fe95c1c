/*
 * Sends a JSON POST to the session or assist endpoint (under the lorsanex.assistant.url setting)
 * and suspends until a size-limited response
 * arrives. The blocking HttpURLConnection work runs on its own daemon thread. That thread resumes
 * the cancellable continuation with the status, the body text and the Retry-After seconds, or with
 * the error it caught. An AtomicReference shares the live connection between the thread and the
 * cancellation handler. When withTimeout expires, it cancels the continuation, which disconnects
 * the connection and interrupts the thread.
 */
package de.lorsanex.navigator

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class NavigatorHTTPS : NavigatorAITransport {
    override suspend fun post(path: String, body: String, token: String?, timeoutMillis: Int): NavigatorHTTPResponse {
        // Any other path fails with IllegalArgumentException before a thread is started.
        require(path == "session" || path == "assist")
        return withTimeout(timeoutMillis.toLong()) {
            suspendCancellableCoroutine { continuation ->
                val connection = AtomicReference<HttpURLConnection?>()
                // Blocking I/O runs on a daemon thread so cancellation can disconnect and interrupt it.
                val thread = Thread({
                    try {
                        // Skips the request if the continuation was cancelled before the thread
                        // got to run.
                        if (!continuation.isActive) return@Thread
                        val url = URL(System.getProperty("lorsanex.assistant.url", "https://api.assistant.example/navigator/v1") + "/$path")
                        val localConnection = (url.openConnection() as HttpURLConnection)
                        // Stored before the rest of the setup so that the cancellation handler can
                        // already disconnect this connection.
                        connection.set(localConnection)
                        if (!continuation.isActive) return@Thread
                        localConnection.instanceFollowRedirects = false
                        // Connecting is capped at three seconds, so with a timeoutMillis of 10,000
                        // the connect timeout is 3,000 ms and the read timeout is 10,000 ms.
                        localConnection.connectTimeout = minOf(timeoutMillis, 3_000)
                        localConnection.readTimeout = timeoutMillis
                        localConnection.requestMethod = "POST"
                        localConnection.doOutput = true
                        localConnection.useCaches = false
                        localConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        localConnection.setRequestProperty("Accept", "application/json")
                        if (token != null) localConnection.setRequestProperty(
                            "Authorization",
                            "Bearer $token"
                        )
                        val data = body.toByteArray(Charsets.UTF_8)
                        // Declares the exact UTF-8 byte count, so the body is streamed without
                        // internal buffering.
                        localConnection.setFixedLengthStreamingMode(data.size)
                        localConnection.outputStream.use { it.write(data) }
                        val status = localConnection.responseCode
                        // Bodies of non-2xx responses come from errorStream, which can be null and
                        // then gives an empty body.
                        val stream = if (status in 200..299) localConnection.inputStream else localConnection.errorStream
                        val responseBytes = stream?.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(2_048)
                            do {
                                val bytesRead = input.read(buffer)
                                if (bytesRead < 0) break
                                // Bodies over 65,536 bytes are rejected: with 65,000 bytes already
                                // buffered, a further 2,048-byte read throws.
                                if (output.size() + bytesRead > 65_536) {
                                    throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
                                }
                                output.write(buffer, 0, bytesRead)
                            } while (true)
                            output.toByteArray()
                        } ?: ByteArray(0)
                        val retry =
                            localConnection.getHeaderField("Retry-After")?.toIntOrNull() ?: 2
                        if (continuation.isActive) continuation.resume(
                            NavigatorHTTPResponse(
                                status,
                                String(responseBytes, Charsets.UTF_8),
                                retry
                            )
                        )
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    } finally {
                        // Because of getAndSet(null), only one of this block and the cancellation
                        // handler disconnects the connection.
                        connection.getAndSet(null)?.disconnect()
                    }
                }, "navigator-assist-http")
                // As a daemon thread, it does not keep the JVM alive.
                thread.isDaemon = true
                continuation.invokeOnCancellation {
                    connection.getAndSet(null)?.disconnect()
                    thread.interrupt()
                }
                thread.start()
            }
        }
    }
}
