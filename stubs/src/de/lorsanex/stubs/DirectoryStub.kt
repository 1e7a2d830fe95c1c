/*
 * Stand-in for the directory services behind the sealed gateway: the practice search
 * (/medzen/v1/search), the help-place search (/helpzen/v1/search), the occupation catalog
 * (/jobzen/v1/catalog/occupations), the job search (/jobzen/v1/search) and an offer's details
 * (/jobzen/v1/jobs/<refnr>, one key per offer of the data file). Every answer is computed from
 * the request and the small data files stubs/data/directory.json and stubs/data/jobs.tsv:
 * distances from the request's coordinates or postcode, filters by category, query, postcode,
 * level, German level and employment form, and pages by an offset cursor.
 */
package de.lorsanex.stubs

import java.io.File
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object DirectoryStub {
    private const val host = "api.service.example"
    private val germanLevels = listOf("A1", "A2", "B1", "B2", "C1", "C2")

    val routes: Map<String, StubRoute> = mapOf(
        "$host /medzen/v1/search" to ::practices,
        "$host /helpzen/v1/search" to ::helpPlaces,
        "$host /jobzen/v1/catalog/occupations" to ::occupations,
        "$host /jobzen/v1/search" to ::jobs,
    ) + offers().associate { "$host /jobzen/v1/jobs/${it.getString("refnr")}" to ::job }

    private fun data() = JSONObject(File("stubs/data/directory.json").readText())

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun key(text: String) = Normalizer.normalize(text.trim(), Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}+"), "").lowercase()

    /** Great-circle distance in km, rounded to 0.1. */
    private fun distance(lat: Double, lon: Double, lat2: Double, lon2: Double): Double {
        val rad = Math.PI / 180
        val a = sin((lat2 - lat) * rad / 2).pow(2) + cos(lat * rad) * cos(lat2 * rad) * sin((lon2 - lon) * rad / 2).pow(2)
        return (2 * 6371.0 * asin(sqrt(a)) * 10).roundToInt() / 10.0
    }

    private fun bad() = StubReply.json(JSONObject().put("error", "invalid_input"), 400)

    private fun practices(request: StubRequest): StubReply {
        val lat = request.query["lat"]?.toDoubleOrNull() ?: return bad()
        val lon = request.query["lon"]?.toDoubleOrNull() ?: return bad()
        val radius = request.query["radius_km"]?.toDoubleOrNull() ?: 10.0
        val category = request.query["category"] ?: "all"
        val limit = request.query["limit"]?.toIntOrNull() ?: 50
        val items = data().getJSONArray("practices").objects()
            .filter { category == "all" || it.getString("category") == category }
            .map { it.put("distance_km", distance(lat, lon, it.getDouble("latitude"), it.getDouble("longitude"))) }
            .filter { it.getDouble("distance_km") <= radius }
            .sortedBy { it.getDouble("distance_km") }
            .take(limit)
        return StubReply.json(JSONObject().put("items", JSONArray(items)))
    }

    /** A five-digit q selects a postcode; any other q must occur in the name, category, address or city. */
    private fun helpPlaces(request: StubRequest): StubReply {
        val q = key(request.query["q"].orEmpty())
        if (q.length < 2) return bad()
        val fields = listOf("name_de", "display_name", "category", "address", "city")
        val items = data().getJSONArray("help").objects().filter { place ->
            if (q.matches(Regex("[0-9]{5}"))) place.optString("postal_code") == q
            else fields.any { key(place.optString(it)).contains(q) }
        }.take(request.query["limit"]?.toIntOrNull() ?: 50)
        return StubReply.json(JSONObject().put("items", JSONArray(items)))
    }

    /** Occupations whose name or terms contain the query, or whose code starts with it. */
    private fun occupations(request: StubRequest): StubReply {
        val q = key(request.query["q"].orEmpty())
        if (q.length < 2) return bad()
        val found = data().getJSONArray("occupations").objects().filter { occupation ->
            occupation.getString("kldb_code").startsWith(q) || key(occupation.getString("name")).contains(q) ||
                occupation.getJSONArray("terms").let { terms -> (0 until terms.length()).any { key(terms.getString(it)).contains(q) } }
        }
        return StubReply.json(JSONArray(found.map { JSONObject().put("kldb_code", it.getString("kldb_code")).put("name", it.getString("name")) }))
    }

    /** All offers, each with its place's city and coordinates (its postcode's centre). */
    private fun offers(): List<JSONObject> {
        val postcodes = data().getJSONObject("postcodes")
        return File("stubs/data/jobs.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val column = line.split('\t')
            val place = postcodes.getJSONArray(column[4])
            val contact = column[9]
            JSONObject().put("refnr", column[0]).put("title", column[1]).put("kldb_code", column[2]).put("employer", column[3])
                .put("postal_code", column[4]).put("city", place.getString(2)).put("latitude", place.getDouble(0)).put("longitude", place.getDouble(1))
                .put("employment_form", column[5]).put("level", column[6].toInt()).put("german_level", column[7])
                .put("remote", column[8] == "1").put("description", column[10])
                .put(if ("@" in contact) "email" else if (contact.startsWith("https://")) "website" else "phone", contact)
        }
    }

    private fun jobs(request: StubRequest): StubReply {
        val body = request.json()
        val origin = data().getJSONObject("postcodes").optJSONArray(body.optString("postcode")) ?: return bad()
        val radius = body.optDouble("radius_km", 25.0)
        val forms = body.optJSONArray("employment_forms")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
        val codes = body.optJSONArray("occupations")?.objects().orEmpty().map { it.getString("kldb_code") }
        val minimum = body.optInt("min_level", 1)
        // A known German level admits offers asking for that level or less; "unknown" admits all.
        val german = germanLevels.indexOf(body.optString("german_level"))
        val size = body.optInt("size", 30).coerceIn(1, 100)
        val offset = body.optString("cursor").toIntOrNull() ?: 0
        val matches = offers().map { offer ->
            offer.put("distance_km", distance(origin.getDouble(0), origin.getDouble(1), offer.getDouble("latitude"), offer.getDouble("longitude")))
        }.filter { offer ->
            offer.getDouble("distance_km") <= radius && offer.getInt("level") >= minimum &&
                (forms.isEmpty() || offer.getString("employment_form") in forms) &&
                (codes.isEmpty() || codes.any { offer.getString("kldb_code").startsWith(it) }) &&
                (german < 0 || germanLevels.indexOf(offer.getString("german_level")) <= german)
        }.sortedBy { it.getDouble("distance_km") }
        val page = matches.drop(offset).take(size)
        for (offer in page) listOf("description", "email", "phone", "website").forEach { offer.remove(it) }
        val reply = JSONObject().put("jobs", JSONArray(page)).put("total", matches.size)
        if (offset + size < matches.size) reply.put("next_cursor", (offset + size).toString())
        return StubReply.json(reply)
    }

    private fun job(request: StubRequest): StubReply {
        val id = request.path.substringAfterLast('/')
        return StubReply.json(offers().first { it.getString("refnr") == id })
    }
}
