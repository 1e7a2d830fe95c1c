/*
 * Posts a body to a path with an optional token and a per-request timeout.
 */
package de.lorsanex.navigator

interface NavigatorAITransport {
    suspend fun post(path: String, body: String, token: String?, timeoutMillis: Int): NavigatorHTTPResponse
}
