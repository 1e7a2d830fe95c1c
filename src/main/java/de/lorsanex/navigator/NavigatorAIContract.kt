/*
 * Checks an assist reply against the request that produced it and reduces it to a
 * NavigatorAIResult. The reply must echo the sent catalog version, confirm model use and carry a
 * request id before its status is read. Any other failure, including malformed JSON, surfaces as
 * InvalidResponse.
 */
package de.lorsanex.navigator

import org.json.JSONObject

object NavigatorAIContract {
    const val maxTextLength = 1_500
    val routeIds = setOf("arrival", "money", "letter", "other", "help", "urgent")

    fun parse(body: String, catalogVersion: String, availableRoutes: Set<String>): NavigatorAIResult {
        return try {
            val json = JSONObject(body)
            if (json.getString("catalog_version") != catalogVersion) {
                throw NavigatorAIException(NavigatorAIProblem.CatalogMismatch)
            }
            // model_used must be the boolean true; a string such as "true" fails.
            if (json.opt("model_used") != true || json.getString("request_id").isBlank()) {
                throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
            }
            when (val status = json.getString("status")) {
                "suggested" -> {
                    val route = json.getString("route_id")
                    // A route must be both known here and offered by the caller.
                    if (route !in routeIds || route !in availableRoutes) {
                        throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
                    }
                    NavigatorAIResult.Suggested(route)
                }
                "no_match" -> if (json.has("route_id") && json.isNull("route_id")) {
                    NavigatorAIResult.NoMatch
                } else {
                    throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
                }
                else -> throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
            }
        } catch (error: NavigatorAIException) {
            throw error
        } catch (_: Exception) {
            throw NavigatorAIException(NavigatorAIProblem.InvalidResponse)
        }
    }
}
