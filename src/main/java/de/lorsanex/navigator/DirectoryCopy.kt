/*
 * Translates directory text using a bundled JSON asset, where each term maps to an array in the
 * same order as the language list. Labels are looked up in the asset first, then in a built-in
 * pipe-separated table, then in NativeUi. Practice names and opening hours are rewritten in place
 * by regexes built lazily from the asset's keys. Only whole-word matches are replaced, and text
 * that has no match is kept as it is.
 */
package de.lorsanex.navigator

import android.content.Context
import java.text.DateFormatSymbols
import java.util.Locale
import org.json.JSONObject

class DirectoryCopy private constructor(private val entries: JSONObject) {
    companion object {
        /**
         * This order sets the array position of every translation, in the asset and in the table
         * below.
         */
        private val languages = listOf("de", "es", "en", "fr", "uk", "ru", "ar")
        /**
         * The list starts on Sunday, so index plus one lines up with the DateFormatSymbols weekday
         * slots.
         */
        private val days = listOf("su", "mo", "tu", "we", "th", "fr", "sa")
        private val additional = mapOf(
            "list" to "Liste|Lista|List|Liste|Список|Список|قائمة",
            "chooseDoctor" to "Arzt auswählen|Elija un médico|Choose a doctor|Choisir un médecin|Оберіть лікаря|Выберите врача|اختر طبيبًا",
            "radiusHint" to "Wir suchen Praxen in diesem Umkreis.|Buscamos consultas en este radio.|Search for practices in this radius.|Rechercher des cabinets dans ce rayon.|Пошук лікарів у цьому радіусі.|Врачи будут искаться в этом радиусе.|سيتم البحث عن العيادات ضمن هذا النطاق.",
            "allJobs" to "Alle Stellenangebote|Todas las ofertas|All vacancies|Toutes les offres|Усі вакансії|Все вакансии|جميع الوظائف",
            "byOccupation" to "Nach Beruf suchen|Buscar por profesión|Search by occupation|Rechercher par métier|Пошук за професією|Поиск по профессии|البحث حسب المهنة",
            "filters" to "Filter|Filtros|Filters|Filtres|Фільтри|Фильтры|الفلاتر",
            "minimumLevel" to "Mindestens Anforderungsniveau|Nivel mínimo de cualificación|Minimum qualification level|Niveau de qualification minimum|Мінімальний рівень кваліфікації|Минимальный уровень квалификации|الحد الأدنى لمستوى التأهيل",
            "savedJobs" to "Gespeicherte Stellen|Ofertas guardadas|Saved vacancies|Offres enregistrées|Збережені вакансії|Сохранённые вакансии|الوظائف المحفوظة",
            "saveJob" to "Stelle speichern|Guardar oferta|Save vacancy|Enregistrer l’offre|Зберегти вакансію|Сохранить вакансию|حفظ الوظيفة",
            "noSavedJobs" to "Keine gespeicherten Stellen.|No hay ofertas guardadas.|No saved vacancies yet.|Aucune offre enregistrée.|Збережених вакансій ще немає.|Сохранённых вакансий пока нет.|لا توجد وظائف محفوظة بعد.",
            "zoomIn" to "Vergrößern|Acercar|Zoom in|Agrandir|Збільшити|Приблизить|تكبير",
            "zoomOut" to "Verkleinern|Alejar|Zoom out|Réduire|Зменшити|Отдалить|تصغير",
            "mapNoEngine" to "Die integrierte Karte ist auf diesem Gerät nicht verfügbar.|El mapa integrado no está disponible en este dispositivo.|The built-in map is unavailable on this device.|La carte intégrée est indisponible sur cet appareil.|Вбудована мапа недоступна на цьому пристрої.|Встроенная карта недоступна на этом устройстве.|الخريطة المدمجة غير متاحة على هذا الجهاز.",
            "backToSpecialties" to "Zurück zur Fachwahl|Volver a las especialidades|Back to specialties|Retour aux spécialités|Назад до спеціальностей|К специальностям|العودة إلى التخصصات",
            "remote" to "Homeoffice|Teletrabajo|Remote work|Télétravail|Віддалена робота|Удалённая работа|عمل عن بُعد"
        )
        /**
         * Unknown codes fall back to 0, the German slot: "it" gives -1, which is coerced to 0.
         */
        private fun languageIndex(lang: String) = languages.indexOf(lang).coerceAtLeast(0)
        /**
         * Parses the whole asset on every call, and a malformed file throws from the JSONObject
         * constructor.
         */
        fun load(context: Context): DirectoryCopy = DirectoryCopy(JSONObject(
            context.assets.open("directory-translations.json").bufferedReader().use { it.readText() }
        ))
    }

    /**
     * Returns the first non-null result from the asset labels, the built-in table or NativeUi.
     */
    fun localize(key: String, lang: String): String = get("labels", key, lang)
        ?: additional[key]?.split('|')?.get(languageIndex(lang))
        ?: NativeUi.text(key, lang)

    fun occupationAlias(value: String, lang: String): String? = entries.optJSONObject("occupationAliases")
        ?.optJSONObject(lang)
        ?.directoryValue(directorySearchKey(value))
        ?.takeIf { it.isNotBlank() }

    /**
     * German input is returned unchanged; otherwise each match is looked up by its lowercased text
     * and kept as written when no translation exists.
     */
    fun medicalName(value: String, lang: String): String =
        if (value.isBlank() || lang == "de") value
        else practicePattern.replace(value) { match ->
            get("practiceTerms", match.value.lowercase(), lang) ?: match.value
        }

    fun medicalHours(value: String, lang: String): String {
        // shortWeekdays is 1-based with an empty slot 0, so the day code "mo" at index 1 reads
        // slot 2.
        val shortDays = DateFormatSymbols.getInstance(Locale.forLanguageTag(lang)).shortWeekdays
        return hoursPattern.replace(value) { match ->
            val key = match.value.lowercase()
            val index = days.indexOf(key)
            // Day codes use the locale's own names, other tokens use hoursTerms, and untranslated
            // tokens stay unchanged.
            if (index >= 0) shortDays[index + 1] else get("hoursTerms", key, lang) ?: match.value
        }
    }

    /**
     * optString gives an empty string for a missing slot, and takeIf turns that into null so
     * callers fall through to the next source.
     */
    private fun get(section: String, key: String, lang: String) =
        entries.optJSONObject(section)?.optJSONArray(key)
            ?.optString(languageIndex(lang))?.takeIf { it.isNotBlank() }

    /**
     * Built once on first use from the asset keys, which must be lowercase to be found again by
     * get.
     */
    private val practicePattern by lazy { pattern(entries.optJSONObject("practiceTerms").keysList()) }
    private val hoursPattern by lazy { pattern(entries.optJSONObject("hoursTerms").keysList() + days) }

    private fun JSONObject?.keysList() = this?.keys()?.asSequence()?.toList().orEmpty()
    /**
     * An empty list yields a regex that never matches, so replace returns the input unchanged.
     */
    private fun pattern(values: List<String>) = if (values.isEmpty()) Regex("(?!)")
    else Regex(
        "(?<![\\p{L}\\p{N}])(?:" + values.sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) } + ")(?![\\p{L}\\p{N}])",
        RegexOption.IGNORE_CASE
    )
}
