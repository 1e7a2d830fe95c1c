/*
 * Failure categories onto which NavigatorAIClient maps transport, status and parsing errors.
 */
package de.lorsanex.navigator

enum class NavigatorAIProblem {
    InvalidInput,
    Network,
    Timeout,
    Unavailable,
    RateLimited,
    CatalogMismatch,
    InvalidResponse
}
