/*
 * Stand-in for the letter and waste services behind the sealed gateway (own code, not the real
 * services). "/doczen/v2/process" translates a letter's text pages word by word through the
 * gateway stand-in's glossary translation (stubs/data/glossary.tsv), refuses text with no German
 * glossary word as "source_language_unclear" and names photographed pages by their size;
 * "/doczen/v2/explanation" lists the dates and amounts found in that document; "/v1/classify"
 * picks a bin from the image's dominant colour. Session tokens are GatewayStub's.
 */
package de.lorsanex.stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object MediaStub {
    private const val host = "api.service.example"
    /** Document id to the document's original text, for the explanation. */
    private val documents = ConcurrentHashMap<String, String>()
    private val date = Regex(
        "\\b\\d{1,2}\\.\\s?\\d{1,2}\\.\\s?\\d{2,4}\\b|\\b\\d{1,2}\\.\\s(Januar|Februar|März|April|Mai|Juni|Juli|August|September|Oktober|November|Dezember)\\s\\d{4}\\b",
    )
    private val amount = Regex("\\d{1,3}(?:\\.\\d{3})*(?:,\\d{2})?\\s?(?:€|EUR|Euro)|(?:€|EUR)\\s?\\d{1,3}(?:\\.\\d{3})*(?:,\\d{2})?")

    val routes: Map<String, StubRoute> = mapOf(
        "$host /doczen/v2/process" to ::process,
        "$host /doczen/v2/explanation" to ::explanation,
        "classify.service.example /v1/classify" to ::classify,
    )

    private fun process(request: StubRequest): StubReply {
        if (!GatewayStub.checkToken(request)) return GatewayStub.unauthorized()
        val body = request.json()
        val pages = body.getJSONArray("pages")
        val target = body.getString("targetLanguage")
        val texts = (0 until pages.length()).map { pages.getJSONObject(it).optString("text") }
        val words = texts.flatMap { text -> Regex("\\p{L}+").findAll(text.lowercase()).map { it.value }.toList() }
        val german = File("stubs/data/glossary.tsv").readLines().filterNot { it.startsWith("#") }.map { it.substringBefore('\t').trim().lowercase() }.toSet()
        if (words.isNotEmpty() && words.none { it in german }) return error("source_language_unclear", 422)
        val translation = GatewayStub.routes.getValue("$host /translate/v1/text")(
            StubRequest("POST", host, "/translate/v1/text", emptyMap(), null,
                JSONObject().put("texts", JSONArray(texts)).put("source", "de").put("target", target).toString().toByteArray()),
        )
        if (translation.status != 200) return translation
        val translated = JSONObject(String(translation.body)).getJSONArray("translations")
        // A photographed page has no text here: it is named by its pixel size instead.
        val shown = (0 until pages.length()).map { index ->
            val image = pages.getJSONObject(index).optString("image_base64")
            if (image.isEmpty()) translated.getString(index)
            else ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image)))?.let { "[${index + 1}: ${it.width}×${it.height}]" }
                ?: return error("unreadable_image", 422)
        }
        val original = texts.joinToString("\n\n")
        val digest = MessageDigest.getInstance("SHA-256").digest((target + "\u0000" + pages.toString()).toByteArray())
        val id = digest.joinToString("") { "%02x".format(it) }
        documents[id] = original
        return StubReply.json(
            JSONObject().put("document_id", id).put("source_language", "de").put("target_language", target)
                .put("translation", shown.filter { it.isNotBlank() }.joinToString("\n\n")),
        )
    }

    private fun explanation(request: StubRequest): StubReply {
        if (!GatewayStub.checkToken(request)) return GatewayStub.unauthorized()
        val text = documents[request.json().optString("documentId")] ?: return error("not_found", 404)
        return StubReply.json(
            JSONObject().put("dates", JSONArray(date.findAll(text).map { it.value }.distinct().toList()))
                .put("amounts", JSONArray(amount.findAll(text).map { it.value.trim() }.distinct().toList())),
        )
    }

    /**
     * Sorts the pixels into colour families (achromatic ones by brightness) and takes the largest:
     * white is paper, grey and black residual waste, brown and green organic, any other strong
     * colour packaging.
     */
    private fun classify(request: StubRequest): StubReply {
        if (!GatewayStub.checkToken(request)) return GatewayStub.unauthorized()
        val body = request.json()
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(body.getString("image_base64"))))
            ?: return error("unreadable_image", 422)
        val families = HashMap<String, MutableList<Int>>()
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val hsb = java.awt.Color.RGBtoHSB(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff, null)
            val hue = hsb[0] * 360
            val family = when {
                hsb[1] < 0.2f -> if (hsb[2] > 0.75f) "weiß" else if (hsb[2] > 0.3f) "grau" else "schwarz"
                (hue < 45 || hue >= 345) && hsb[2] < 0.55f -> "braun"
                hue < 15 || hue >= 345 -> "rot"
                hue < 45 -> "orange"
                hue < 70 -> "gelb"
                hue < 170 -> "grün"
                hue < 260 -> "blau"
                else -> "violett"
            }
            families.getOrPut(family) { mutableListOf() } += rgb
        }
        val (family, pixels) = families.maxBy { it.value.size }
        val mean = listOf(16, 8, 0).map { shift -> pixels.sumOf { it shr shift and 0xff } / pixels.size }
        val (bin, material) = when (family) {
            "weiß" -> "paper" to "Papier oder Pappe"
            "grau", "schwarz" -> "residual" to "Restmüll"
            "braun", "grün" -> "organic" to "Küchen- und Gartenabfall"
            else -> "packaging" to "bunte Verpackung aus Kunststoff oder Metall"
        }
        val share = pixels.size * 100 / (image.width * image.height)
        val reason = "Vorwiegend $family (#%02x%02x%02x, $share %% des Bildes): $material. Regel: %s, %s, %s.".format(
            mean[0], mean[1], mean[2], body.optString("state_code"), body.optString("municipality_variant"), body.optString("collection_system"),
        )
        return StubReply.json(JSONObject().put("bin", bin).put("reason", reason))
    }

    private fun error(code: String, status: Int) = StubReply.json(JSONObject().put("error", code), status)
}
