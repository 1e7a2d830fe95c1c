/*
 * Sends user text to a remote assist endpoint and turns the reply into a route suggestion or a
 * typed error. NavigatorAIClient keeps a bearer token and its expiry in epoch seconds, and fetches
 * them from the session endpoint when needed. It passes the assist reply to NavigatorAIContract
 * for checking. Every failure leaves assist as a NavigatorAIException, except coroutine
 * cancellation, which passes through unchanged.
 */
package de.lorsanex.navigator

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class NavigatorAIClient(
    private val installId: String,
    private val transport: NavigatorAITransport = NavigatorHTTPS(),
    private val epochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val totalTimeoutMillis: Long = 15_000,
) {
    // Session state shared by assist and refreshSession; a null token forces a refresh before the
    // next request.
    private var token: String? = null
    private var expiresAt = 0L

    // Construction fails with an exception unless installId parses as a UUID.
    init { UUID.fromString(installId) }

    // Dropping the session makes the next assist call fetch a new token first.
    fun clearSession() {
        token = null
        expiresAt = 0L
    }

    suspend fun assist(
        text: String,
        catalogVersion: String,
        availableRoutes: Set<String>,
        language: String = "ru",
    ): NavigatorAIResult {
        val clean = text.trim()
        // Input is checked after trimming and before any network call, so blank text or 1,501
        // trimmed characters is rejected at once.
        if (clean.isEmpty() || clean.length > NavigatorAIContract.maxTextLength || language !in UiText.languages) {
            throw NavigatorAIException(NavigatorAIProblem.InvalidInput)
        }
        // The total limit covers the session refresh, both posts and parsing, while each post also
        // carries its own shorter limit.
        return try { withTimeout(totalTimeoutMillis) {
            val body = JSONObject()
                .put("text", clean)
                .put("language", language)
                .put("catalog_version", catalogVersion)
                .toString()
            // Renew the session when there is none or it expires within five seconds.
            if (token == null || epochSeconds() >= expiresAt - 5) refreshSession()
            var response = transport.post("assist", body, token, 8_000)
            // A rejected token gets one retry with a fresh session.
            if (response.status == 401) {
                // Clearing first means a failed refresh leaves no stale token behind.
                clearSession()
                refreshSession()
                response = transport.post("assist", body, token, 8_000)
            }
            // A second 401 is not retried and ends as Unavailable.
            response.checkStatus()
            NavigatorAIContract.parse(response.body, catalogVersion, availableRoutes)
        } } catch (_: TimeoutCancellationException) {
            throw NavigatorAIException(NavigatorAIProblem.Timeout)
        } catch (error: CancellationException) {
            throw error
        } catch (error: NavigatorAIException) {
            throw error
        } catch (_: SocketTimeoutException) {
            throw NavigatorAIException(NavigatorAIProblem.Timeout)
        } catch (_: IOException) {
            throw NavigatorAIException(NavigatorAIProblem.Network)
        } catch (_: Exception) {
            throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
        }
    }

    private suspend fun refreshSession() {
        val response = transport.post(
            "session",
            JSONObject().put("install_id", installId).toString(),
            null,
            5_000,
        )
        response.checkStatus()
        val json = JSONObject(response.body)
        val next = json.getString("token")
        val nextExpiry = json.getLong("expires_at")
        // The new token must be non-blank and at most 16,384 characters long, and it must expire
        // strictly after now.
        if (next.isBlank() || next.length > 16_384 || nextExpiry <= epochSeconds()) {
            throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
        }
        token = next
        expiresAt = nextExpiry
    }

    private fun NavigatorHTTPResponse.checkStatus() {
        when (status) {
            200 -> return
            400 -> throw NavigatorAIException(NavigatorAIProblem.InvalidInput)
            409 -> throw NavigatorAIException(NavigatorAIProblem.CatalogMismatch)
            // The retry hint is clamped, so 0 becomes 2 and 300 becomes 60.
            429 -> throw NavigatorAIException(NavigatorAIProblem.RateLimited, retryAfterSeconds.coerceIn(2, 60))
            504 -> throw NavigatorAIException(NavigatorAIProblem.Timeout)
            else -> throw NavigatorAIException(NavigatorAIProblem.Unavailable)
        }
    }
}
