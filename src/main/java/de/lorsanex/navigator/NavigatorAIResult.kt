/*
 * Successful assist outcome: either one route id or no matching route.
 */
package de.lorsanex.navigator

sealed interface NavigatorAIResult {
    data class Suggested(val routeId: String) : NavigatorAIResult
    data object NoMatch : NavigatorAIResult
}
