/*
 * Tests the app-status gate: which manifests NativeAppStatusPolicy.parse rejects, the boundaries
 * of gate, and the maintenance screen that NativeAppStatus shows for a manifest served by the
 * stand-in.
 */
package de.lorsanex.navigator

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import de.lorsanex.stubs.StubServer
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs these Compose tests on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAppStatusTest {
    /**
     * A bare ComponentActivity is the host: setContent draws into it, and it serves as the context
     * for loading the catalog.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Builds a schema-1 manifest whose maintenance window runs from starts to ends.
     */
    private fun window(starts: String, ends: String) =
        """{"schema_version":1,"maintenance":{"starts_at":"$starts","ends_at":"$ends"}}"""

    @Test fun parseRejectsMalformedManifests() {
        // Rejected in turn: non-JSON, a string or decimal schema_version, schema 2, a body over
        // NativeStatusMaxBytes, a start without an offset, an empty window and a missing ends_at;
        // the message argument prints the failing manifest.
        listOf(
            "not json",
            """{"schema_version":"1"}""",
            """{"schema_version":1.0}""",
            """{"schema_version":2}""",
            """{"schema_version":1,"pad":"${"x".repeat(NativeStatusMaxBytes)}"}""",
            window("2030-01-01T10:00:00", "2030-01-01T12:00:00Z"),
            window("2030-01-01T12:00:00Z", "2030-01-01T12:00:00Z"),
            """{"schema_version":1,"maintenance":{"starts_at":"2030-01-01T10:00:00Z"}}""",
        ).forEach { assertNull(it, NativeAppStatusPolicy.parse(it)) }
        // Unusable update fields drop only the update.
        val policy = NativeAppStatusPolicy.parse("""{"schema_version":1,"minimum_supported_version":"2.0","minimum_supported_version_code":"120"}""")
        assertNotNull(policy)
        assertNull(policy!!.update)
    }

    @Test fun gateBoundaries() {
        // An ends_at with +00:00 is read as the same instant as Z.
        val policy = NativeAppStatusPolicy.parse(
            """{"schema_version":1,"maintenance":{"starts_at":"2030-01-01T10:00:00Z","ends_at":"2030-01-01T12:00:00+00:00"},
               "minimum_supported_version":"2.0","minimum_supported_version_code":120}"""
        )!!
        val start = Instant.parse("2030-01-01T10:00:00Z")
        val end = Instant.parse("2030-01-01T12:00:00Z")
        // The window includes its start and excludes its end: one millisecond before the start is
        // SCHEDULED and the exact end is AVAILABLE again.
        assertEquals(NativeStatusGate.SCHEDULED, policy.gate(start.minusMillis(1), 130, null))
        assertEquals(NativeStatusGate.MAINTENANCE, policy.gate(start, 130, null))
        assertEquals(NativeStatusGate.AVAILABLE, policy.gate(end, 130, null))
        // An outdated install is blocked only when Play offers the required code.
        assertEquals(NativeStatusGate.UPDATE_REQUIRED, policy.gate(end, 100, 120))
        assertEquals(NativeStatusGate.AVAILABLE, policy.gate(end, 100, 119))
        assertEquals(NativeStatusGate.MAINTENANCE, policy.gate(start, 100, null))
        assertEquals(NativeStatusGate.AVAILABLE, policy.gate(end, 0, 120))
    }

    @Test fun begunMaintenanceShowsItsEndOnScreen() {
        // Truncated to whole seconds so the manifest's ISO text and the on-screen time describe
        // the same instant; the window began an hour before now.
        val ends = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        val file = File.createTempFile("app-status", ".json")
        file.writeText(window(ends.minus(3, ChronoUnit.HOURS).toString(), ends.toString()))
        // The system property directs StubServer to serve this file as the status manifest.
        System.setProperty("lorsanex.stub.status.file", file.path)
        val server = StubServer.start()
        try {
            // The catalog is set before the content is drawn, so the maintenance screen has its
            // texts.
            NativeUi.catalog = NativeCatalog.load(compose.activity)
            compose.setContent { NativeAppStatus("en") { Text("App content") } }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Expected to end", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // The expected text uses medium date and short time in English for the system zone.
            val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault()).format(ends)
            compose.onNodeWithText("Expected to end $time").assertExists()
            compose.onNodeWithText("App content").assertDoesNotExist()
        } finally {
            server.stop()
            System.clearProperty("lorsanex.stub.status.file")
            file.delete()
        }
    }
}
