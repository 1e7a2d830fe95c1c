/*
 * Holds the status code, the body text and a retry delay in seconds, which defaults to zero.
 */
package de.lorsanex.navigator

data class NavigatorHTTPResponse(val status: Int, val body: String, val retryAfterSeconds: Int = 0)
