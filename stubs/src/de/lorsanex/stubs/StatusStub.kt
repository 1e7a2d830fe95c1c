/*
 * Stand-in for the app-status host (api.status.example): serves the Android status manifest from a
 * file that a test or a person can edit, the path in system property lorsanex.stub.status.file
 * (default stubs/data/app-status.json). The file is read on each request; without it the answer is
 * 404, as from a host that publishes no manifest.
 */
package de.lorsanex.stubs

import java.io.File

object StatusStub {
    val routes: Map<String, StubRoute> = mapOf(
        "api.status.example /app-status/v1/android.json" to { _ ->
            val file = File(System.getProperty("lorsanex.stub.status.file", "stubs/data/app-status.json"))
            if (file.isFile) StubReply(200, file.readBytes())
            else StubReply(404, """{"error":"not_found"}""".toByteArray())
        },
    )
}
