/*
 * Stand-in for the remote services' request and reply: what a stand-in route of stubs/ gets (the
 * inner request of a sealed gateway call, or a plain HTTP request) and what it answers.
 */
package de.lorsanex.stubs

import org.json.JSONObject

class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val token: String?,
    val body: ByteArray,
) {
    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
}

class StubReply(val status: Int, val body: ByteArray, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: Any, status: Int = 200) = StubReply(status, value.toString().toByteArray(Charsets.UTF_8))
    }
}

/** A route answers one host and path ("host path" as key, path without the query). */
typealias StubRoute = (StubRequest) -> StubReply
