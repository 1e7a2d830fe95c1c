/*
 * Shows and edits a household list and a housing choice, both kept in the private "lorsanex"
 * SharedPreferences. NativeFamily parses the stored JSON array of people once and holds it in
 * Compose state together with the housing value, the person being edited and the housing-dialog
 * flag. Tapping a row sets editing, which opens a dialog working on draft copies of role and name;
 * confirming or removing hands the new list to persist, which updates the state and then rewrites
 * the whole stored array. Labels come from familyCopy, which picks a column from the
 * pipe-separated familyLabels table or defers to NativeUi.text.
 */
package de.lorsanex.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun NativeFamily(lang: String, place: NativePlace?, openLanguage: () -> Unit, openPlace: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("lorsanex", Context.MODE_PRIVATE) }
    // With no remember keys the list is parsed only on first composition, and later changes arrive
    // through persist. Any parse failure yields an empty list, and an empty result, stored or
    // failed, becomes a single "own" person with a blank name, so the list never renders empty.
    val household = remember {
        mutableStateOf(runCatching {
            val raw = prefs.getString("unified_family", "[]") ?: "[]"
            val out = ArrayList<NativePerson>()
            val items = JSONArray(raw)
            // A missing "id" or "role" throws and discards the whole list through runCatching,
            // while a missing name is read as an empty string.
            for (obj in items.objects()) out += NativePerson(obj.getString("id"), obj.getString("role"), obj.optString("name"))
            out
        }
        .getOrElse { emptyList() }.ifEmpty { listOf(NativePerson("own", "own", "")) })
    }
    val housing = remember { mutableStateOf(prefs.getString("unified_housing", "undisclosed") ?: "undisclosed") }
    val editing = remember { mutableStateOf<NativePerson?>(null) }
    val housingOpen = remember { mutableStateOf(false) }
    // Keyed on lang so the translator is rebuilt when the language changes.
    val tr = remember(lang) { { key: String -> familyCopy(key, lang) } }
    ScrollBody {
        for (person in household.value)
            // A blank name falls back to the translated role, so an unnamed child shows as "Child"
            // in English.
            NativeRow(person.name.ifBlank { tr(person.role) }, "users", { editing.value = person }, tr(person.role))
        // The draft gets a fresh UUID and role "partner" but is not in household until confirmed,
        // which is how the dialog tells adding from editing.
        NativeRow(tr("add"), "users", { editing.value = NativePerson(UUID.randomUUID().toString(), "partner", "") })
        NativeRow(tr("housing"), "home", { housingOpen.value = true }, tr(housing.value))
        NativeRow(tr("language"), "globe", openLanguage, NativeUi.catalog.language(lang)?.optString("name"))
        NativeRow(tr("city"), "pin", openPlace, place?.municipality)
        NativeCard { Text(tr("phonePrivacy")) }
    }
    editing.value?.let { original ->
        val role = remember(original.id) { mutableStateOf(original.role) }
        val name = remember(original.id) { mutableStateOf(original.name) }
        // Confirm replaces the entry with the same id, or appends the draft when none matches,
        // then persists. Cancel and dismiss only clear editing, dropping the drafts.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(tr(original.role)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Input is capped at 80 characters while typing, and trimming happens only on
                    // confirm.
                    NativeField(name.value, { name.value = it.take(80) }, tr("name"), Modifier.fillMaxWidth())
                    // The "own" entry keeps its role and can never be removed.
                    if (original.id != "own") {
                        for (option in listOf("partner", "child", "parent", "other"))
                            NativePill(tr(option), Modifier.fillMaxWidth(),
                                background = if (role.value == option) NativeUi.mint else NativeUi.surface,
                                onClick = { role.value = option })
                    }
                    // Only stored people can be removed, so a new draft shows no remove row.
                    if (original.id != "own" && household.value.any { it.id == original.id })
                        NativeRow(tr("remove"), "delete", {
                            persist(prefs, household, household.value.filterNot { it.id == original.id })
                            editing.value = null })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val updated = original.copy(role = role.value, name = name.value.trim())
                    val next = if (household.value.any { it.id == original.id })
                        household.value.map { if (it.id == original.id) updated else it }
                    else household.value + updated
                    persist(prefs, household, next)
                    editing.value = null
                }) { Text(tr("done"), fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text(tr("cancel")) } })
    }
    if (housingOpen.value) AlertDialog(
        onDismissRequest = { housingOpen.value = false },
        title = { Text(tr("housing")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(5.dp)) { listOf("rent", "stay", "shelter", "owner", "undisclosed").forEach { option ->
            NativeRow(tr(option), "home", {
                // The housing choice is saved at once on tap, with no separate confirm step.
                housing.value = option; prefs.edit().putString("unified_housing", option).apply()
                housingOpen.value = false
            })
        } } },
        confirmButton = { TextButton(onClick = { housingOpen.value = false }) { Text(tr("close")) } })
}

/**
 * State is set before writing so the UI updates immediately, and apply writes asynchronously.
 */
private fun persist(prefs: SharedPreferences, state: MutableState<List<NativePerson>>,
                    next: List<NativePerson>) {
    state.value = next
    val array = JSONArray(next.map { JSONObject().put("id", it.id).put("role", it.role).put("name", it.name) })
    prefs.edit().putString("unified_family", array.toString()).apply()
}

private fun familyCopy(key: String, lang: String): String {
    // Keys outside the table, such as "done", "cancel" or "language", go to NativeUi.text.
    val labels = familyLabels[key] ?: return NativeUi.text(key, lang)
    // An unlisted language gives index -1, so getOrElse returns the first, German column. With
    // "fr", index 3 turns "own" into "Moi".
    return labels.split("|").getOrElse(familyLanguages.indexOf(lang)) { labels.substringBefore("|") }
}

/**
 * The order must match the column order in every familyLabels entry.
 */
private val familyLanguages = listOf("de", "es", "en", "fr", "uk", "ru", "ar")

private val familyLabels = mapOf(
    "own" to "Ich|Yo|Me|Moi|Я|Я|أنا",
    "housing" to "Wohnen|Vivienda|Housing|Logement|Житло|Жильё|السكن",
    "add" to "Person hinzufügen|Añadir persona|Add a person|Ajouter une personne|Додати людину|Добавить человека|أضف شخصًا",
    "rent" to "Zur Miete|Alquiler|Renting|Location|Орендоване|Арендованное|إيجار",
    "stay" to "Bei anderen|Con otras personas|Staying with others|Chez d’autres personnes|У інших людей|У других людей|مع أشخاص آخرين",
    "shelter" to "Unterkunft|Alojamiento colectivo|Temporary accommodation|Hébergement temporaire|Тимчасове житло|Временное жильё|سكن مؤقت",
    "owner" to "Eigentum|Vivienda propia|Owned home|Logement en propriété|Власне|Собственное|ملكية",
    "undisclosed" to "Keine Angabe|Sin indicar|Not specified|Non renseigné|Не вказано|Не указано|غير محدد",
    "name" to "Name (optional)|Nombre (opcional)|Name (optional)|Nom (facultatif)|Ім’я (необов’язково)|Имя (необязательно)|الاسم (اختياري)",
    "partner" to "Partner/in|Pareja|Partner|Partenaire|Партнер / партнерка|Партнёр / партнёрша|الشريك",
    "child" to "Kind|Hijo o hija|Child|Enfant|Дитина|Ребёнок|طفل",
    "parent" to "Elternteil|Madre o padre|Parent|Parent|Батько або мати|Родитель|أحد الوالدين",
    "other" to "Andere Person|Otra persona|Other person|Autre personne|Інша людина|Другой человек|شخص آخر"
)
