/*
 * Carries a NavigatorAIProblem and, for rate limiting, a retry delay in seconds.
 */
package de.lorsanex.navigator

class NavigatorAIException(
    val problem: NavigatorAIProblem,
    val retryAfterSeconds: Int = 0,
) : Exception(problem.name)
