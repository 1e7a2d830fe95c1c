/*
 * Routes named app operations to remote services, wrapping every HTTP request in a sealed envelope
 * posted to a single gateway and unwrapping the sealed reply. `post` validates and reshapes the
 * caller's JSON, then calls `send`, which seals the request, runs it through `exchange` and
 * `readReply`, opens the reply and hands it to `parseResponse` for status mapping and JSON checks.
 * Some routes first fetch a short-lived token via `session`. Document routes keep that token in
 * `docSessions`, so "doc/process" must succeed before "doc/explanation" can find a session for the
 * same document id.
 */
package de.lorsanex.navigator

import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** Operation-bound access to the connected service set. */
object SecureServices {
    private val gateway get() = System.getProperty("lorsanex.gateway.url", "https://api.service.example/secure/v1")
    private const val lorsaNexHost = "api.service.example"
    private const val lifeHost = "classify.service.example"
    private const val requestType = "message/ohttp-req"
    private const val responseType = "message/ohttp-res"
    private const val catalogVersion = "2026-10-08.navigation.3"
    private val publicKey get() = Base64.getDecoder().decode(System.getProperty("lorsanex.gateway.key", "MKrdSwIE1Iwrz58dE+COv/b0fMmouTY8dQlMzSrFr18="))
    /**
     * A random identifier created once per process, so every session request from this object
     * sends the same value until the process restarts.
     */
    private val installId = UUID.randomUUID().toString()
    /**
     * Document ids must be exactly 64 lowercase hex characters; any other shape from the process
     * reply is rejected.
     */
    private val documentIdPattern = Regex("[a-f0-9]{64}")
    private val jobIdPattern = Regex("[A-Za-z0-9_-]{1,200}")
    private val languages = setOf("de", "es", "en", "fr", "uk", "ru", "ar")
    /**
     * Maps document id to its token, ordered by insertion so the first key is the oldest entry;
     * every access holds this map's lock.
     */
    private val docSessions = LinkedHashMap<String, Session>()
    /**
     * Redirects and connection retries are disabled, so each sealed request reaches the gateway at
     * most once and is never forwarded elsewhere.
     */
    private val transport = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS).callTimeout(100, TimeUnit.SECONDS).readTimeout(94, TimeUnit.SECONDS)
        .build()

    /**
     * Each route builds its own request and returns the parsed JSON object or array; unknown
     * routes and bad input throw `SecureServiceException` with a short code instead of returning
     * null.
     */
    suspend fun post(path: String, body: JSONObject): Any? = when (path) {
        "med/search" -> send("GET", lorsaNexHost, query("/medzen/v1/search", body, "lat", "lon", "radius_km", "category", "lang", "limit"))
        "help/search" -> hideProtectedLocations(
            send("GET", lorsaNexHost, query("/helpzen/v1/search", body, "q", "lang", "limit")) as? JSONObject
                ?: throw SecureServiceException("invalid_response"),
            body.optString("q").takeIf { it.matches(Regex("[0-9]{5}")) },
        )
        "life/classify" -> {
            // Missing and blank images both fail, and the base64 text is capped at 700,000
            // characters before a session is even requested.
            val image = body.optString("image_base64")
            if (image.isBlank() || image.length > 700_000) throw SecureServiceException("invalid_input")
            val request = JSONObject().put("image_base64", image)
                .put("country_code", body.optString("country_code", "DE"))
                .put("state_code", body.optString("state_code", "NRW"))
                .put("municipality_variant", body.optString("municipality_variant", "NRW_DEFAULT"))
                .put("collection_system", body.optString("collection_system", "gelb_packaging"))
            send("POST", lifeHost, "/v1/classify", request, session(lifeHost, "/v1/session").token)
        }
        "job/occupations" -> {
            val language = body.optString("lang")
            // The query is trimmed, and "es" or "fr" becomes "de" through `jobLanguage`; blank
            // values are later dropped by `query`.
            val request = JSONObject().put("q", body.optString("q").trim()).put("lang", jobLanguage(language))
            send("GET", lorsaNexHost, query("/jobzen/v1/catalog/occupations", request, "q", "lang"))
        }
        "job/search" -> {
            // Round-tripping through a string copies the body, so the defaults added below never
            // change the caller's object.
            val request = JSONObject(body.toString()).put("language", jobLanguage(body.optString("language")))
            if (!request.has("occupations")) request.put("occupations", JSONArray())
            if (!request.has("size")) request.put("size", 30)
            if (!request.has("min_level")) request.put("min_level", 1)
            if (!request.has("german_level")) request.put("german_level", "unknown")
            // Always overwritten with an empty array, whatever the caller sent.
            request.put("exclude_groups", JSONArray())
            send("POST", lorsaNexHost, "/jobzen/v1/search", request)
        }
        "job/details" -> {
            val job = body.optString("id")
            if (!job.matches(jobIdPattern)) throw SecureServiceException("invalid_input")
            val request = JSONObject().put("lang", jobLanguage(body.optString("lang")))
            send("GET", lorsaNexHost, query("/jobzen/v1/jobs/$job", request, "lang"))
        }
        "navigator/assist" -> {
            val language = body.optString("language")
            val text = body.optString("text").trim().take(1500)
            if (language !in languages || text.isBlank()) throw SecureServiceException("invalid_input")
            val token = session(lorsaNexHost, "/navigator/v1/session").token
            val request = JSONObject()
                .put("text", text).put("catalog_version", catalogVersion)
                .put("language", if (language == "es" || language == "fr") "en" else language)
            send("POST", lorsaNexHost, "/navigator/v1/assist", request, token, timeoutSeconds = 12)
        }
        "assistant/turns" -> {
            val language = body.optString("locale")
            val text = body.optString("text").trim().take(1500)
            if (language !in languages || text.isBlank()) throw SecureServiceException("invalid_input")
            val request = JSONObject().put("text", text).put("locale", language)
            val postcode = body.optString("postcode")
            // The postcode is forwarded only when it is exactly five digits; "1234" or "12345a"
            // are silently left out.
            if (postcode.matches(Regex("[0-9]{5}"))) request.put("postcode", postcode)
            send("POST", lorsaNexHost, "/app/v1/assistant/turns", request, timeoutSeconds = 7)
        }
        "translate/text" -> {
            val texts = body.optJSONArray("texts")
            val target = body.optString("target")
            val source = body.optString("source")
            // 1 to 36 strings (one browser extraction round) of at most 1,400 characters each,
            // between two of the app's languages.
            if (texts == null || texts.length() !in 1..36 || target !in languages || source !in languages ||
                (0 until texts.length()).any { (texts.opt(it) as? String)?.length !in 0..1400 }
            ) {
                throw SecureServiceException("invalid_input")
            }
            val request = JSONObject().put("texts", texts).put("target", target).put("source", source)
            send("POST", lorsaNexHost, "/translate/v1/text", request, timeoutSeconds = 20)
        }
        "doc/process" -> processDocument(body)
        "doc/explanation" -> {
            val document = body.optString("documentId")
            val now = System.currentTimeMillis() / 1_000
            // An expired entry is treated like a missing one but stays in the map until the next
            // `processDocument` prunes it.
            val session = synchronized(docSessions) { docSessions[document]?.takeIf { it.expiresAt > now } }
                ?: throw SecureServiceException("document_session_expired")
            send("POST", lorsaNexHost, "/doczen/v2/explanation", JSONObject().put("documentId", document), session.token)
        }
        else -> throw SecureServiceException("unknown_route")
    }

    private suspend fun processDocument(body: JSONObject): JSONObject {
        val pages = body.optJSONArray("pages")
        val target = body.optString("targetLanguage")
        // Accepts 1 to 12 pages; an empty array, 13 pages or a target outside `languages` fails
        // before any network call.
        if (pages == null || pages.length() !in 1..12 || target !in languages) {
            throw SecureServiceException("invalid_input")
        }
        val session = session(lorsaNexHost, "/doczen/v2/session")
        val request = JSONObject().put("pages", pages).put("targetLanguage", target).put("sourceLanguage", "de")
        val response = send("POST", lorsaNexHost, "/doczen/v2/process", request, session.token) as? JSONObject
            ?: throw SecureServiceException("invalid_response")
        val document = response.optString("document_id")
        if (!document.matches(documentIdPattern)) throw SecureServiceException("invalid_response")
        val now = System.currentTimeMillis() / 1_000
        synchronized(docSessions) {
            // Expired entries are pruned first, so the size limit below only evicts when 16 live
            // documents remain.
            docSessions.entries.removeAll { it.value.expiresAt <= now }
            // Removing an existing entry before re-inserting moves that document to the end, so
            // re-processing counts as newest.
            docSessions.remove(document)
            // With 16 live entries, the oldest inserted document loses its token and later
            // explanation calls for it report an expired session.
            if (docSessions.size >= 16) docSessions.remove(docSessions.keys.first())
            // The stored expiry is capped at 15 minutes: a token valid for another hour is kept
            // only until now + 900 seconds.
            docSessions[document] = session.copy(expiresAt = minOf(session.expiresAt, now + 900))
        }
        return response
    }

    private suspend fun session(host: String, path: String): Session {
        val request = JSONObject().put("install_id", installId)
        val response = send("POST", host, path, request, timeoutSeconds = 10) as? JSONObject
            ?: throw SecureServiceException("invalid_response")
        val token = response.optString("token")
        // `optLong` yields 0 when the field is missing or not numeric, which the check below
        // rejects as already expired.
        val expiresAt = response.optLong("expires_at")
        // Tokens must be 1 to 8192 characters of printable ASCII without spaces, since code 32
        // falls outside 33..126.
        if (token.length !in 1..8192 || token.any { it.code !in 33..126 } ||
            expiresAt <= System.currentTimeMillis() / 1_000) {
            throw SecureServiceException("invalid_response")
        }
        return Session(token, expiresAt)
    }

    private fun jobLanguage(language: String) = when (language) {
        "es", "fr" -> "de"
        else -> language
    }

    /**
     * Builds a path with an encoded query for the sealed request: with q "  " and lang "de" the
     * result is "/path?lang=de", and with no usable values it is the bare path without "?".
     */
    private fun query(path: String, body: JSONObject, vararg names: String): String {
        val url = "https://$lorsaNexHost$path".toHttpUrl().newBuilder()
        names.forEach { name ->
            if (body.has(name) && !body.isNull(name)) {
                // `optString` also turns numbers into text, so a numeric radius or limit is sent
                // as its decimal form.
                val value = body.optString(name)
                if (value.isNotBlank()) url.addQueryParameter(name, value)
            }
        }
        return url.build().let { it.encodedPath + it.encodedQuery?.let { query -> "?$query" }.orEmpty() }
    }

    private suspend fun send(
        method: String, host: String, target: String, json: JSONObject? = null, token: String? = null,
        timeoutSeconds: Long? = null
    ): Any? {
        // Requests without JSON, such as the GET routes, seal an empty body.
        val body = json?.toString()?.encodeToByteArray() ?: ByteArray(0)
        val envelope: SealedEnvelope.Request = try {
            SealedEnvelope.seal(publicKey, method, host, target, body, token)
        } catch (e: Exception) {
            // Any other failure while sealing is reported as "secure_transport_unavailable", so
            // callers only ever see `SecureServiceException` codes.
            throw if (e is SecureServiceException) e else SecureServiceException("secure_transport_unavailable")
        } finally {
            // The plaintext request bytes are zeroed whether sealing succeeds or throws.
            body.fill(0)
        }
        val request = Request.Builder()
            .url(gateway)
            .header("Accept", responseType)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .post(envelope.body.toRequestBody(requestType.toMediaType()))
            .build()
        val call = transport.newCall(request)
        // A per-route timeout replaces the client's 100-second call timeout for this call only,
        // e.g. 12 seconds for assist.
        timeoutSeconds?.let { call.timeout().timeout(it, TimeUnit.SECONDS) }
        try {
            val response = exchange(call)
            val reply = try {
                envelope.open(response)
            } catch (e: Exception) {
                throw if (e is SecureServiceException) e else SecureServiceException("invalid_response")
            } finally {
                // The raw sealed reply bytes are zeroed whether opening succeeds or fails.
                response.fill(0)
            }
            return try { parseResponse(reply, target) } finally { reply.body.fill(0) }
        } finally {
            // Runs on every exit path, including network errors and error statuses thrown by
            // `parseResponse`.
            envelope.clear()
        }
    }

    /**
     * Bridges OkHttp's asynchronous callback into a suspend function; cancelling the coroutine
     * cancels the HTTP call.
     */
    private suspend fun exchange(call: okhttp3.Call): ByteArray = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // The `isActive` check avoids resuming a continuation that was already cancelled;
                // the IO detail is reduced to the "network" code.
                if (continuation.isActive) continuation.resumeWithException(SecureServiceException("network"))
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val result = try {
                    // `use` closes the response whether reading succeeds or throws.
                    response.use(::readReply)
                } catch (e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(
                        if (e is SecureServiceException) e else SecureServiceException("network"),
                    )
                    return
                }
                // If the coroutine was cancelled meanwhile, the bytes that were read are zeroed
                // instead of being handed on.
                if (continuation.isActive) continuation.resume(result) else result.fill(0)
            }
        })
    }

    private fun readReply(response: Response): ByteArray {
        val responseBody = response.body ?: throw SecureServiceException("invalid_response")
        // Only a plain 200 with the exact reply media type and an announced length of at most
        // 1,048,624 bytes gets through; an unknown length reports -1 and is checked below.
        if (!response.isSuccessful || response.code != 200 || responseBody.contentType()?.toString() != responseType ||
            responseBody.contentLength() > SealedEnvelope.maxResponseBytes
        ) {
            throw SecureServiceException("invalid_response")
        }
        val source = responseBody.source()
        // Reject bodies that exceed the size limit even when no length was announced.
        if (source.request(SealedEnvelope.maxResponseBytes + 1L)) {
            throw SecureServiceException("invalid_response")
        }
        return source.readByteArray()
    }

    private fun parseResponse(reply: SealedEnvelope.Reply, target: String): Any? {
        val json = try {
            // Malformed JSON becomes null, so an error status with an unreadable body still maps
            // to a status code below.
            JSONTokener(reply.body.decodeToString()).nextValue()
        } catch (e: JSONException) {
            null
        }
        if (reply.status !in 200..299) {
            val error = (json as? JSONObject)?.optString("error")
            val code = when {
                // A 422 counts as an unclear source language only on the process route and only
                // with that error value; any other 422 becomes "invalid_input".
                reply.status == 422 && target == "/doczen/v2/process" && error == "source_language_unclear" ->
                    "source_language_unclear"
                reply.status == 429 -> "rate_limited"
                reply.status == 401 || reply.status == 403 -> "session_expired"
                reply.status in 400..499 -> "invalid_input"
                else -> "service_unavailable"
            }
            throw SecureServiceException(code)
        }
        // `nextValue` can also return strings, numbers or booleans; only an object or an array
        // counts as a valid reply.
        if (json !is JSONObject && json !is JSONArray) throw SecureServiceException("invalid_response")
        return json
    }

    /** Reduces protected entries to their contact fields and, given a postcode, keeps only entries in it. */
    internal fun hideProtectedLocations(reply: JSONObject, postcode: String?): JSONObject {
        // Entries that are not JSON objects are skipped below, and the filtered array replaces
        // "items" in the same reply object that is returned.
        val all = reply.optJSONArray("items") ?: throw SecureServiceException("invalid_response")
        return reply.put(
            "items",
            JSONArray().also { items ->
                val hidden = setOf("location-hidden", "contact-only", "protected-location", "sensitive-contact-only")
                val contactFields = listOf(
                    "id", "category", "quality", "tags", "name_de", "display_name",
                    "phone", "phones", "fax", "email", "emails", "website", "websites", "spoken_languages",
                )
                for (index in 0 until all.length()) {
                    val item = all.optJSONObject(index) ?: continue
                    // Given a postcode, entries without a matching "postal_code", including those
                    // lacking the field, are dropped before the hidden check.
                    if (postcode != null && item.optString("postal_code") != postcode) continue
                    val tags = item.optJSONArray("tags")
                    val isHidden = when {
                        item.optString("category").equals("frauenhaus", true) -> true
                        item.optString("quality").equals("sensitive_contact_only", true) -> true
                        // Tags are compared in lowercase, so "Protected-Location" also marks an
                        // entry as hidden.
                        tags != null -> (0 until tags.length()).any { tags.optString(it).lowercase(Locale.ROOT) in hidden }
                        else -> false
                    }
                    if (!isHidden) {
                        items.put(item)
                    } else {
                        val minimal = JSONObject()
                        // Only fields present on the entry are copied, so a hidden entry without a
                        // phone gets no "phone" key at all.
                        contactFields.forEach { if (item.has(it)) minimal.put(it, item.get(it)) }
                        items.put(minimal)
                    }
                }
            },
        )
    }

    /**
     * `expiresAt` is in epoch seconds, matching the `System.currentTimeMillis() / 1_000`
     * comparisons above.
     */
    private data class Session(val token: String, val expiresAt: Long)
}
