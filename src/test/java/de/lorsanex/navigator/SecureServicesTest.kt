/*
 * Tests the sealed gateway path: round trips through SecureServices.post against the stand-in
 * gateway (stubs/), the SealedEnvelope encode/decode rules, SecureServices' input checks and status
 * mapping, and NativeTranslation's order of values. SecureServices keeps its state in an object, so
 * every test works with fresh inputs and never relies on a cached session.
 */
package de.lorsanex.navigator

import de.lorsanex.stubs.StubReply
import de.lorsanex.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The tests share the process-wide StubServer: it is started once for the class, and after each
 * test the reply override is cleared and start is called again, because one test stops the server.
 * failure runs a suspending block and returns the code of the SecureServiceException it throws.
 * Most checks collect these codes into lists and compare them in one assertion. The envelope tests
 * call SealedEnvelope directly, and the last test posts a sealed request by hand to the gateway
 * URL and key taken from system properties.
 */
@RunWith(RobolectricTestRunner::class)
class SecureServicesTest {
    private fun failure(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        // fail throws an AssertionError, which the catch below does not take, so a block that
        // returns normally fails the test; the empty string only satisfies the return type.
        fail("no failure")
        ""
    } catch (e: SecureServiceException) {
        e.code
    }

    /**
     * Puts the pairs in order, so a repeated key keeps its last value.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * toByte keeps only the low eight bits, so values above 127, such as 200, become negative
     * bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @After fun reset() {
        // Clears any override and calls start again, because mapsStatusesAndTransportFailures ends
        // with StubServer.stop().
        StubServer.override = null
        StubServer.start()
    }

    @Test fun roundTripsSessionedAndPlainRoutesAndKeepsTranslationOrder() = runBlocking {
        // navigator/assist first fetches a session token, which the gateway checks.
        val assist = SecureServices.post("navigator/assist", json("text" to "Jemand ist bewusstlos", "language" to "de")) as JSONObject
        assertEquals("emergency", assist.getString("urgencyLevel"))
        // One translation comes back per text, in input order.
        assertEquals(listOf("Help for Children", "Application"), NativeTranslation.translateAll(listOf("Hilfe für Kinder", "Antrag"), "en", "de"))
        assertEquals("Bäcker", NativeTranslation.translate("boulanger", "de", "fr"))
    }

    @Test fun mapsStatusesAndTransportFailures() {
        val turn = suspend { SecureServices.post("assistant/turns", json("text" to "Rente", "locale" to "de")) }
        // The override answers with an empty JSON body and the given status. 401 and 403 map to
        // the same code, so callers cannot tell them apart.
        for ((status, code) in listOf(429 to "rate_limited", 401 to "session_expired", 403 to "session_expired", 404 to "invalid_input", 500 to "service_unavailable")) {
            StubServer.override = { StubReply.json(JSONObject(), status) }
            assertEquals(code, failure { turn() })
        }
        // The unclear-language 422 counts only on the process route.
        StubServer.override = { StubReply.json(json("error" to "source_language_unclear"), 422) }
        assertEquals("invalid_input", failure { turn() })
        // A 200 reply whose body is a JSON string rather than an object is rejected.
        StubServer.override = { StubReply(200, "\"text\"".toByteArray()) }
        assertEquals("invalid_response", failure { turn() })
        // A translation reply with fewer values than texts is rejected.
        StubServer.override = { StubReply.json(json("translations" to JSONArray().put("a"))) }
        assertEquals("invalid_response", failure { NativeTranslation.translateAll(listOf("a", "b"), "en", "de") })
        StubServer.stop()
        // With the server stopped the connection fails, and this is reported as network; reset()
        // starts the server again afterwards.
        assertEquals("network", failure { turn() })
    }

    @Test fun rejectsBadInputBeforeAnyRequest() {
        val long = "x".repeat(1401)
        val cases = listOf(
            "nope" to json(),
            "navigator/assist" to json("text" to "Hallo", "language" to "it"),
            "assistant/turns" to json("text" to "  ", "locale" to "de"),
            "life/classify" to json("image_base64" to ""),
            "job/details" to json("id" to "a/b"),
            "doc/process" to json("pages" to JSONArray(List(13) { "p" }), "targetLanguage" to "de"),
            "doc/explanation" to json("documentId" to "0".repeat(64)),
            "translate/text" to json("target" to "en", "source" to "de"),
            "translate/text" to json("texts" to JSONArray(List(37) { "a" }), "target" to "en", "source" to "de"),
            "translate/text" to json("texts" to JSONArray().put(long), "target" to "en", "source" to "de"),
            "translate/text" to json("texts" to JSONArray().put(5), "target" to "en", "source" to "de"),
            "translate/text" to json("texts" to JSONArray().put("a"), "target" to "it", "source" to "de"),
        )
        // The cases map in order: the unknown route; five invalid inputs (unsupported language,
        // blank text, empty image, a slash in the id, 13 pages); the 64-zero document id giving
        // document_session_expired; then five translate cases (no texts, 37 texts, a
        // 1401-character text, a number, an unsupported target).
        val expected = listOf("unknown_route") + List(5) { "invalid_input" } + "document_session_expired" + List(5) { "invalid_input" }
        assertEquals(expected, cases.map { (route, body) -> failure { SecureServices.post(route, body) } })
    }

    @Test fun encodesKnownLengthRequestsAndChecksFields() {
        val encoded = SealedEnvelope.encodeRequest("GET", "a.example", "/p?q=1", ByteArray(0), "t", Date(0))
        // The expected prefix is built by hand; "https" appears in it although encodeRequest takes
        // no scheme.
        val head = bytes(0, 3) + "GET".toByteArray() + bytes(5) + "https".toByteArray() + bytes(9) + "a.example".toByteArray() + bytes(6) + "/p?q=1".toByteArray()
        assertArrayEquals(head, encoded.copyOfRange(0, head.size))
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the binary framing
        // cannot break the substring search.
        val text = String(encoded, Charsets.ISO_8859_1)
        assertEquals(true, "authorization\u0008Bearer t" in text && "content-type" !in text)
        // Empty content and empty trailers close the message.
        assertArrayEquals(bytes(0, 0), encoded.copyOfRange(encoded.size - 2, encoded.size))
        // The six calls use a PUT method, a non-ASCII host, a path without a leading slash, a path
        // with a space, a token with a space, and a POST body sized from maxResponseBytes minus
        // 48. Each is reported as invalid_input rather than as another exception.
        val bad = listOf(
            { SealedEnvelope.encodeRequest("PUT", "a.example", "/p", ByteArray(0), null, Date()) },
            { SealedEnvelope.encodeRequest("GET", "ä.example", "/p", ByteArray(0), null, Date()) },
            { SealedEnvelope.encodeRequest("GET", "a.example", "p", ByteArray(0), null, Date()) },
            { SealedEnvelope.encodeRequest("GET", "a.example", "/a b", ByteArray(0), null, Date()) },
            { SealedEnvelope.encodeRequest("GET", "a.example", "/p", ByteArray(0), "a b", Date()) },
            { SealedEnvelope.encodeRequest("POST", "a.example", "/p", ByteArray(SealedEnvelope.maxResponseBytes - 48), null, Date()) },
        )
        assertEquals(List(6) { "invalid_input" }, bad.map { call -> failure { call() } })
    }

    @Test fun decodesOnlyWellFormedResponses() {
        val reply = SealedEnvelope.decodeResponse(bytes(1, 0x40, 200, 4, 1, 'a'.code, 1, 'b'.code, 2, '{'.code, '}'.code, 0, 0, 0))
        assertEquals(200, reply.status)
        assertEquals("{}", reply.body.decodeToString())
        val bad = listOf(
            bytes(0, 0x40, 200, 0, 0, 0),              // request framing
            bytes(1, 0x41, 0x2e, 0, 0, 0),             // 302
            bytes(1, 0x40, 200, 2, 0, 0, 0, 0),        // empty field name
            bytes(1, 0x40, 200, 4, 1, 'a'.code, 1, 10, 0, 0), // control byte in a value
            bytes(1, 0x40, 200, 0, 0, 1, 0),           // trailers
            bytes(1, 0x40, 200, 0, 5, 1, 0),           // content longer than the message
            bytes(1, 0x40, 200, 0, 0, 0, 7),           // non-zero padding
        )
        // Every malformed reply raises SecureServiceException with invalid_response, so callers
        // handle every framing fault through one code.
        assertEquals(List(7) { "invalid_response" }, bad.map { failure { SealedEnvelope.decodeResponse(it) } })
    }

    @Test fun opensOnlyTheUntamperedSealedReply() {
        // Both the key and the gateway URL come from system properties, so the test build must set
        // both.
        val key = Base64.getDecoder().decode(System.getProperty("lorsanex.gateway.key"))
        val body = """{"texts":["Hilfe"],"target":"en","source":"de"}""".toByteArray()
        // The reply is opened through the object that seal returned, not through SealedEnvelope.
        val request = SealedEnvelope.seal(key, "POST", "api.service.example", "/translate/v1/text", body)
        val connection = URL(System.getProperty("lorsanex.gateway.url")).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "message/ohttp-req")
        connection.outputStream.use { it.write(request.body) }
        val sealed = connection.inputStream.use { it.readBytes() }
        assertEquals("""{"translations":["Help"]}""", request.open(sealed).body.decodeToString())
        // Flipping the lowest bit of the last byte changes the sealed reply by exactly one bit.
        val tampered = sealed.copyOf().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }
        // The tag check fails and is reported as invalid_response.
        assertEquals("invalid_response", failure { request.open(tampered) })
        assertEquals("invalid_response", failure { request.open(ByteArray(47)) })
    }

    companion object {
        @BeforeClass @JvmStatic fun services() {
            StubServer.start()
        }
    }
}
