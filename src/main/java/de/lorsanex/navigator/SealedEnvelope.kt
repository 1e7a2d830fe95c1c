/*
 * Wraps an HTTP request for a recipient public key and unwraps the matching response. seal encodes
 * method, host, path, fixed headers and body as a known-length Binary HTTP message, encrypts it
 * with HPKE (X25519, HKDF-SHA256, AES-256-GCM), and returns a Request holding the bytes to send,
 * the encapsulated key and an exported secret. Request.open later derives an AES-GCM key and nonce
 * from that secret, the encapsulated key and the response nonce, decrypts, and passes the
 * plaintext to decodeResponse. Bad input and rejected responses are reported as
 * SecureServiceException.
 */
package de.lorsanex.navigator

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.HKDFParameters

object SealedEnvelope {
    /**
     * After decoding, status is always in 200 to 299 or 400 to 599, and body is a new array copied
     * out of the decrypted plaintext.
     */
    data class Reply(val status: Int, val body: ByteArray)

    /**
     * Holds what is needed to open the reply to one sealed request, while body is the part that is
     * sent.
     */
    class Request(
        val body: ByteArray,
        private val encapsulatedKey: ByteArray,
        private val responseSecret: ByteArray,
    ) {
        @Throws(SecureServiceException::class)
        fun open(response: ByteArray): Reply {
            // Response is a nonce followed by AES-GCM ciphertext including its tag.
            if (response.size !in responseNonceSize + tagSize..maxResponseBytes) {
                invalid()
            }
            // The salt is the encapsulated key followed by the 32-byte response nonce, so the
            // derived key and nonce depend on both the request and the response.
            val salt = encapsulatedKey + response.copyOfRange(0, responseNonceSize)
            // The same secret and salt give a 32-byte AES-256 key under the label key and a
            // 12-byte GCM nonce under the label nonce.
            val key = expandResponse("key", 32, responseSecret, salt)
            val nonce = expandResponse("nonce", 12, responseSecret, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val plain = try {
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                // Decrypts everything after the nonce, and doFinal throws if the 128-bit tag does
                // not verify, which is reported as invalid_response.
                cipher.doFinal(response, responseNonceSize, response.size - responseNonceSize)
            } catch (_: GeneralSecurityException) {
                invalid()
            } finally {
                // The derived key and nonce are wiped whether decryption succeeds or throws.
                key.fill(0)
                nonce.fill(0)
            }
            return try {
                decodeResponse(plain)
            } finally {
                // Wiping plain leaves the Reply intact because decodeResponse copies the body out
                // with copyOfRange.
                plain.fill(0)
            }
        }

        fun clear() {
            // After this call open cannot derive the right response key, so call it only when no
            // more responses are expected.
            responseSecret.fill(0)
        }
    }

    /**
     * maxPlain (1,048,576) plus 32 nonce bytes plus 16 tag bytes.
     */
    const val maxResponseBytes = 1_048_624
    private const val responseNonceSize = 32
    private const val tagSize = 16
    private const val maxPlain = maxResponseBytes - responseNonceSize - tagSize
    // Key id, KEM, KDF and AEAD identifiers of the HPKE suite.
    private val suite = byteArrayOf(1, 0, 32, 0, 1, 0, 2)
    /**
     * Empty associated data for the HPKE seal.
     */
    private val empty = ByteArray(0)

    @Throws(SecureServiceException::class)
    fun seal(
        recipientKey: ByteArray,
        method: String,
        host: String,
        target: String,
        body: ByteArray,
        token: String? = null,
        timestamp: Date = Date(),
    ): Request {
        // Validation and encoding run before any key work, so bad input throws without touching
        // the recipient key.
        val plaintext = encodeRequest(method, host, target, body, token, timestamp)
        val hpke = HPKE(
            HPKE.mode_base,
            HPKE.kem_X25519_SHA256,
            HPKE.kdf_HKDF_SHA256,
            HPKE.aead_AES_GCM256,
        )
        return try {
            // The info is the label, a NUL byte and the suite header, which ties the key schedule
            // to the same header that is put in front of the body.
            val info = "message/bhttp request\u0000".encodeToByteArray() + suite
            val sender = hpke.setupBaseS(hpke.deserializePublicKey(recipientKey), info)
            val encapsulatedKey = sender.encapsulation
            val encrypted = sender.seal(empty, plaintext)
            // This 32-byte exported secret is the only key input open uses later.
            val responseSecret = sender.export("message/bhttp response".encodeToByteArray(), 32)
            // Wire layout: the 7-byte suite header, then the encapsulated key, then the ciphertext
            // with its tag.
            Request(suite + encapsulatedKey + encrypted, encapsulatedKey, responseSecret)
        } finally {
            // The plaintext is wiped even when key parsing or sealing throws.
            plaintext.fill(0)
        }
    }

    @Throws(SecureServiceException::class)
    internal fun encodeRequest(
        method: String,
        host: String,
        target: String,
        body: ByteArray,
        token: String?,
        timestamp: Date,
    ): ByteArray {
        // The host must be 1 to 128 characters, each an ASCII letter, an ASCII digit, a dot or a
        // hyphen, so non-ASCII letters fail the code < 128 test.
        val validHost = host.length in 1..128 && host.all { (it.isLetterOrDigit() && it.code < 128) || it in ".-"}
        // The target and the token must be printable ASCII with no spaces, and the target must
        // start with a slash.
        if (
            method !in setOf("GET", "POST") ||
            body.size > maxPlain ||
            target.length !in 1..8192 ||
            !target.startsWith('/') ||
            target.any { it !in '!'..'~' } ||
            !validHost ||
            (token != null && (token.length !in 1..8192 || token.any { it !in '!'..'~' }))
        ) {
            throw SecureServiceException("invalid_input")
        }
        // The US locale and the GMT zone keep weekday and month names in English and the time in
        // GMT.
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
        // Fields are built first so the whole section can be written as one length-prefixed
        // vector.
        val fields = ByteArrayOutputStream().apply {
            field("date", date.format(timestamp))
            field("accept", "application/json")
            if (method == "POST") {
                field("content-type", "application/json")
            }
            token?.let { field("authorization", "Bearer $it") }
        }
        // Binary HTTP known-length request: framing, control data, fields, content, trailers.
        return ByteArrayOutputStream().apply {
            // Framing indicator 0 marks a known-length request.
            write(0)
            // Control data: method, scheme, authority and path, each with a length prefix.
            listOf(method, "https", host, target).forEach {
                vector(it.encodeToByteArray())
            }
            vector(fields.toByteArray())
            vector(body)
            // An empty trailer section.
            write(0)
        }.toByteArray().also { encoded ->
            if (encoded.size > maxPlain) {
                throw SecureServiceException("invalid_input")
            }
        }
    }

    @Throws(SecureServiceException::class)
    internal fun decodeResponse(plaintext: ByteArray): Reply {
        if (plaintext.size > maxPlain) {
            invalid()
        }
        val reader = Reader(plaintext)
        // Only framing indicator 1, a known-length response, is accepted.
        if (reader.integer() != 1L) {
            invalid()
        }
        val status = reader.integer()
        // Accepts 200 to 299 and 400 to 599, so 1xx and 3xx statuses are both rejected.
        if (status !in 200..599 || status in 300..399) {
            invalid()
        }
        // The field section is at most 16,384 bytes and gets its own Reader, so no field can read
        // past the end of the section.
        val fields = Reader(reader.vector(16_384))
        while (fields.hasRemaining()) {
            val name = fields.vector(8192)
            val value = fields.vector(8192)
            // A name must be non-empty and use bytes 33 to 126. A value may not contain control
            // bytes other than tab, or DEL, while bytes 128 to 255 are allowed.
            if (
                name.isEmpty() ||
                !name.all { (it.toInt() and 0xff) in 33..126 } ||
                value.any { (it.toInt() and 0xff).let { byte -> byte < 32 && byte != 9 || byte == 127 } }
            ) {
                invalid()
            }
        }
        val body = reader.vector(maxPlain)
        // The trailers must be empty, and any bytes left over are accepted only as zero padding.
        if (reader.integer() != 0L || !reader.onlyZeroesRemain()) {
            invalid()
        }
        return Reply(status.toInt(), body)
    }

    private fun expandResponse(
        label: String,
        size: Int,
        secret: ByteArray,
        salt: ByteArray,
    ): ByteArray {
        val output = ByteArray(size)
        HKDFBytesGenerator(SHA256Digest()).apply {
            // HKDF extracts with the salt and then expands with the label as info.
            init(HKDFParameters(secret, salt, label.encodeToByteArray()))
            generateBytes(output, 0, size)
        }
        return output
    }

    private fun ByteArrayOutputStream.field(name: String, value: String) {
        vector(name.encodeToByteArray())
        vector(value.encodeToByteArray())
    }

    // Writes the bytes prefixed by their length as a variable-length integer.
    private fun ByteArrayOutputStream.vector(bytes: ByteArray) {
        val length = bytes.size
        when {
            // The prefix width follows the length: one byte below 64, two bytes tagged 0x40 below
            // 16,384, otherwise four bytes tagged 0x80. For example, 300 becomes 0x41 0x2C.
            length < 64 -> write(length)
            length < 16_384 -> {
                write((0x40 shl 8 or length).ushr(8))
                write(length and 0xff)
            }
            else -> {
                write((length.toLong() or 0x8000_0000L).ushr(24).toInt())
                write(length.ushr(16) and 0xff)
                write(length.ushr(8) and 0xff)
                write(length and 0xff)
            }
        }
        write(bytes)
    }

    private fun invalid(): Nothing =
        throw SecureServiceException("invalid_response")

    private class Reader(private val data: ByteArray) {
        private var offset = 0

        fun hasRemaining(): Boolean =
            offset < data.size

        // Reads a variable-length integer whose two top bits give its width.
        fun integer(): Long {
            if (!hasRemaining()) {
                invalid()
            }
            val first = data[offset++].toInt() and 0xff
            // The top two bits 00, 01, 10 and 11 give widths of 1, 2, 4 and 8 bytes. For example,
            // 0x41 0x2C reads back as 300.
            val width = 1 shl first.ushr(6)
            // Rejects a prefix whose remaining bytes would run past the end of the data.
            if (width - 1 > data.size - offset) {
                invalid()
            }
            var value = (first and 0x3f).toLong()
            repeat(width - 1) {
                value = (value shl 8) or (data[offset++].toLong() and 0xff)
            }
            return value
        }

        fun vector(max: Int): ByteArray {
            val length = integer()
            // The length is compared as a Long before toInt, so a huge declared length is
            // rejected.
            if (length > max || length > data.size - offset) {
                invalid()
            }
            return data.copyOfRange(offset, offset + length.toInt()).also {
                offset += length.toInt()
            }
        }

        fun onlyZeroesRemain(): Boolean {
            while (offset < data.size) {
                // Consumes the rest of the data and returns true only if every remaining byte is
                // zero, which includes the case where none remain.
                if (data[offset++] != 0.toByte()) {
                    return false
                }
            }
            return true
        }
    }
}
