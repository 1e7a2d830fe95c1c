/*
 * Stand-in for the app's remote hosts: one JDK HTTP server on 127.0.0.1 (an ephemeral port) with
 * its own X25519 key pair. /secure/v1 is the receiving side of the sealed gateway: it opens the
 * HPKE-sealed Binary HTTP request, dispatches it by "host path" to the route maps, and seals the
 * Binary HTTP reply to the request's response secret. /navigator/v1/... (assistant API) and
 * /app-status/v1/... (status manifest) are served plainly. start() points the app's settings
 * (Java system properties) at it; run main() to keep it up as a process.
 */
package de.lorsanex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONObject

object StubServer {
    private val suite = byteArrayOf(1, 0, 32, 0, 1, 0, 2)
    private val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM256)
    private val random = SecureRandom()
    /** Plain (unsealed) paths and the host whose routes answer them. */
    private val plainHosts = mapOf("/navigator/v1/" to "api.assistant.example", "/app-status/v1/" to "api.status.example")
    private var server: HttpServer? = null
    private lateinit var keys: AsymmetricCipherKeyPair

    /** When set and it answers non-null, its reply replaces the route's (e.g. a 429 or 401 for a test). */
    @Volatile var override: ((StubRequest) -> StubReply?)? = null

    val routes: Map<String, StubRoute>
        get() = GatewayStub.routes + DirectoryStub.routes + MediaStub.routes + NavigatorStub.routes + StatusStub.routes

    /** Starts the server once (later calls return the running one) and sets the app's settings. */
    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        keys = hpke.generatePrivateKey()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        // One thread per exchange: a client that stops mid-request must not hold up the others.
        http.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-server").apply { isDaemon = true } }
        http.start()
        val base = "http://127.0.0.1:${http.address.port}"
        System.setProperty("lorsanex.gateway.url", "$base/secure/v1")
        System.setProperty("lorsanex.gateway.key", Base64.getEncoder().encodeToString(hpke.serializePublicKey(keys.public)))
        System.setProperty("lorsanex.assistant.url", "$base/navigator/v1")
        System.setProperty("lorsanex.status.url", "$base/app-status/v1/android.json")
        server = http
        return this
    }

    /** Stops the server; the settings keep pointing here, so the app then sees a network failure. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        listOf("lorsanex.gateway.url", "lorsanex.gateway.key", "lorsanex.assistant.url", "lorsanex.status.url")
            .forEach { println("-D$it=${System.getProperty(it)}") }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes()
        if (path == "/secure/v1") {
            val sealed = runCatching { openSealed(body) }.getOrNull()
                ?: return answer(exchange, 400, "text/plain", "bad envelope".toByteArray())
            val reply = dispatch(sealed.first)
            return answer(exchange, 200, "message/ohttp-res", sealReply(sealed.second, sealed.third, encodeResponse(reply)))
        }
        val host = plainHosts.entries.firstOrNull { path.startsWith(it.key) }?.value
            ?: return answer(exchange, 404, "application/json", """{"error":"not_found"}""".toByteArray())
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val reply = dispatch(StubRequest(exchange.requestMethod, host, path, query(exchange.requestURI.rawQuery), token, body))
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        answer(exchange, reply.status, reply.contentType, reply.body)
    }

    private fun dispatch(request: StubRequest): StubReply = try {
        override?.invoke(request)
            ?: routes["${request.host} ${request.path}"]?.invoke(request)
            ?: StubReply.json(JSONObject().put("error", "not_found"), 404)
    } catch (e: Exception) {
        StubReply.json(JSONObject().put("error", "bad_request"), 400)
    }

    private fun answer(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Opens a sealed request: the inner request, the encapsulated key and the response secret. */
    private fun openSealed(body: ByteArray): Triple<StubRequest, ByteArray, ByteArray> {
        require(body.size > suite.size + 32 && body.copyOfRange(0, suite.size).contentEquals(suite))
        val encapsulated = body.copyOfRange(suite.size, suite.size + 32)
        val info = "message/bhttp request\u0000".toByteArray() + suite
        val context = hpke.setupBaseR(encapsulated, keys, info)
        val plain = context.open(ByteArray(0), body.copyOfRange(suite.size + 32, body.size))
        val secret = context.export("message/bhttp response".toByteArray(), 32)
        return Triple(decodeRequest(plain), encapsulated, secret)
    }

    /** Reads a known-length Binary HTTP request (framing 0). */
    private fun decodeRequest(plain: ByteArray): StubRequest {
        val reader = Reader(plain)
        require(reader.integer() == 0L)
        val method = reader.text()
        reader.text()
        val host = reader.text()
        val target = reader.text()
        val fields = Reader(reader.vector())
        val headers = HashMap<String, String>()
        while (fields.hasRemaining()) headers[fields.text().lowercase()] = fields.text()
        val content = reader.vector()
        return StubRequest(
            method, host, target.substringBefore('?'), query(target.substringAfter('?', "")),
            headers["authorization"]?.removePrefix("Bearer "), content,
        )
    }

    /** Writes a known-length Binary HTTP response (framing 1) with a content-type field. */
    private fun encodeResponse(reply: StubReply): ByteArray = ByteArrayOutputStream().apply {
        integer(1)
        integer(reply.status.toLong())
        val fields = ByteArrayOutputStream().apply {
            (reply.headers + ("content-type" to reply.contentType)).forEach { (name, value) ->
                vector(name.lowercase().toByteArray())
                vector(value.toByteArray())
            }
        }
        vector(fields.toByteArray())
        vector(reply.body)
        integer(0)
    }.toByteArray()

    /** Seals a reply: a fresh 32-byte nonce, then AES-256-GCM under keys derived from the response secret. */
    private fun sealReply(encapsulated: ByteArray, secret: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(32).also(random::nextBytes)
        val salt = encapsulated + nonce
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(expand("key", 32, secret, salt), "AES"), GCMParameterSpec(128, expand("nonce", 12, secret, salt)))
        return nonce + cipher.doFinal(plain)
    }

    private fun expand(label: String, size: Int, secret: ByteArray, salt: ByteArray) = ByteArray(size).also {
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, salt, label.toByteArray())) }.generateBytes(it, 0, size)
    }

    private fun ByteArrayOutputStream.integer(value: Long) = when {
        value < 64 -> write(value.toInt())
        value < 16_384 -> { write(0x40 or (value shr 8).toInt()); write((value and 0xff).toInt()) }
        else -> for (shift in 24 downTo 0 step 8) write(((value or 0x8000_0000L) shr shift).toInt() and 0xff)
    }

    private fun ByteArrayOutputStream.vector(bytes: ByteArray) {
        integer(bytes.size.toLong())
        write(bytes)
    }

    private class Reader(private val data: ByteArray) {
        private var offset = 0

        fun hasRemaining() = offset < data.size

        fun integer(): Long {
            val first = data[offset++].toInt() and 0xff
            var value = (first and 0x3f).toLong()
            repeat((1 shl (first ushr 6)) - 1) { value = (value shl 8) or (data[offset++].toLong() and 0xff) }
            return value
        }

        fun vector(): ByteArray {
            val length = integer().toInt()
            require(length in 0..data.size - offset)
            return data.copyOfRange(offset, offset + length).also { offset += length }
        }

        fun text() = String(vector(), Charsets.UTF_8)
    }
}
