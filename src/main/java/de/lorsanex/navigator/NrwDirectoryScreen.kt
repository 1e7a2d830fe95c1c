/*
 * Renders a directory of North Rhine-Westphalia contacts in two stages: first the user searches
 * for a municipality by name or postcode, then they see that municipality's organizations,
 * optionally filtered by category. NrwDirectoryScreen holds the selection, query and category as
 * Compose state and asks NrwDirectory for matches and contacts. Each organization is drawn by
 * NrwOrganizationCard. Every link, call and e-mail action goes through ContactLink to the shared
 * onOpen callback, so the caller decides how a URI is opened.
 */
package de.lorsanex.navigator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI

@Composable
fun NrwDirectoryScreen(
    directory: NrwDirectory?,
    loading: Boolean,
    initialCity: String,
    initialPostcode: String,
    onBack: () -> Unit,
    onUrgent: () -> Unit,
    onOpen: (String) -> Unit
) {
    val tr = LocalUiText.current
    // Keyed on directory, so when the directory loads and changes from null to a value, the
    // preselection from initialCity and initialPostcode is resolved again. A null result simply
    // starts the user on the search list.
    var selected by remember(directory) { mutableStateOf(directory?.resolveMunicipality(initialCity, initialPostcode)) }
    // Prefills the search field with the resolved municipality's name. The field is empty when
    // nothing was resolved.
    var query by remember(directory) { mutableStateOf(selected?.name ?: "") }
    // A null category means all services. Unlike selected and query, it is not reset when
    // directory changes.
    var category by remember { mutableStateOf<String?>(null) }
    var categoryMenu by remember { mutableStateOf(false) }
    // Back works in two levels. If a municipality is selected, the first press only clears the
    // selection, the query and the category, which returns the user to the search list. Only a
    // press with no selection calls onBack.
    fun back() { if (selected != null) { selected = null; query = ""; category = null } else onBack() }
    // Routes the system back gesture through the same two-level logic as the on-screen button.
    BackHandler(onBack = { back() })
    // Recomputed only when directory or query changes. A missing directory yields an empty list
    // rather than a null.
    val matches = remember(directory, query) { directory?.searchMunicipalities(query) ?: emptyList() }
    val contacts = remember(directory, selected, category) {
        // Stays empty until a municipality is selected. Changing the category re-queries
        // organizationsFor.
        selected?.let { directory?.organizationsFor(it, category) } ?: emptyList()
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("nrw_directory").padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                TextButton({ back() }) { Text(tr("Назад"), fontSize = 17.sp) }
                TextButton(onUrgent) { Text(tr("Срочная помощь"), fontSize = 16.sp) }
            }
            Text(tr("Контакты NRW"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
            Text(tr("Выберите город и нужную службу."), fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // Without a directory, the loading flag only decides which message is shown. No search
        // field is offered.
        if (directory == null) {
            item {
                Text(
                    if (loading) tr("Загружаем контакты…") else tr("Справочник пока недоступен. Вернитесь к обычному выбору ситуации.")
                )
            }
        } else {
            item {
                // Editing the text drops the current selection, so the match list reappears as
                // soon as the user types.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; selected = null },
                    label = { Text(tr("Город или почтовый индекс")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("nrw_city_search")
                )
            }
            if (selected != null) {
                item {
                    Text(selected!!.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Column {
                        TextButton({ categoryMenu = true }, Modifier.testTag("nrw_category_picker")) {
                            // A null category, or a key missing from categories, falls back to the
                            // all-services label. That label is translated before being inserted
                            // into the prompt.
                            Text(tr("Категория: %1", tr(NrwDirectory.categories[category] ?: "Все службы")), fontSize = 17.sp)
                        }
                        // The first entry resets the filter to null. The remaining entries follow
                        // the iteration order of NrwDirectory.categories.
                        DropdownMenu(categoryMenu, onDismissRequest = { categoryMenu = false }) {
                            DropdownMenuItem(text = { Text(tr("Все службы")) }, onClick = { category = null; categoryMenu = false })
                            NrwDirectory.categories.forEach { (key, label) ->
                                DropdownMenuItem(text = { Text(tr(label)) }, onClick = { category = key; categoryMenu = false })
                            }
                        }
                    }
                    Text(
                        tr("Контакты в городе и службы с подтверждённым обслуживанием города. Перед визитом уточните приём."),
                        fontSize = 15.sp,
                        lineHeight = 21.sp
                    )
                }
                if (contacts.isEmpty()) {
                    item { Text(tr("Контакт этой службы пока не подтверждён."), fontSize = 18.sp) }
                } else {
                    // The "org:" and "city:" prefixes keep keys from the two item kinds distinct
                    // within one LazyColumn. The selected ags is passed along for the card's
                    // coverage check.
                    items(contacts, key = { "org:${it.id}" }) { organization ->
                        NrwOrganizationCard(organization, selected?.ags, onOpen)
                    }
                }
            } else {
                // The empty-result message is shown alongside, not instead of, the items call,
                // which then renders nothing.
                if (matches.isEmpty()) item { Text(tr("Город не найден в NRW. Проверьте название или индекс.")) }
                // Caps the list at 12 cards. For example, 30 matches show the first 12 and trigger
                // the narrowing hint below.
                items(matches.take(12), key = { "city:${it.ags}" }) { city: NrwMunicipality ->
                    Card(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button) {
                            // Setting query also recomputes matches, but the list stays hidden
                            // while selected is non-null.
                            selected = city
                            query = city.name
                        },
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(city.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            Text(city.postcodes.joinToString(", "), fontSize = 15.sp)
                        }
                    }
                }
                if (matches.size > 12) {
                    item { Text(tr("Уточните название или индекс, чтобы сократить список.")) }
                }
            }
            item {
                // Shows only the first ten characters of generatedAt.
                Text(tr("Справочник NRW · %1", directory.generatedAt.take(10)), fontSize = 14.sp)
                Text(tr("Источники данных"), fontWeight = FontWeight.SemiBold)
                ContactLink("Statistikportal", "https://www.statistikportal.de/de/gemeindeverzeichnis", onOpen)
                ContactLink("Navigator Help", "https://help.example", onOpen)
                ContactLink("© OpenStreetMap contributors (ODbL)", "https://www.openstreetmap.org/copyright", onOpen)
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Draws one organization as a card with its category, name and address. For non-administration
 * entries it adds a coverage note that says confirmed only when the selected municipality's AGS is
 * among coverageAGSVerified and at least one coverage source URL exists; otherwise it asks the
 * user to check. Phones, e-mails, websites and sources become ContactLink rows, and any entry
 * whose URI helper returns null is skipped silently.
 */
@Composable
fun NrwOrganizationCard(
    organization: NrwOrganization,
    municipalityAGS: String?,
    onOpen: (String) -> Unit
) {
    val tr = LocalUiText.current
    // Entries rejected by safeWebURL are dropped, and duplicates that remain after normalization
    // are removed.
    val links = organization.websites.mapNotNull(NrwDirectory::safeWebURL).distinct()
    // Combines both source lists, with sourceURLs first, then filters and deduplicates them so one
    // URL shared by both lists is listed once.
    val sources = (organization.sourceURLs + organization.coverageSourceURLs).mapNotNull(NrwDirectory::safeWebURL).distinct()
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                tr(NrwDirectory.categories[organization.category] ?: "Организация"),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp
            )
            Text(organization.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
            if (organization.fullAddress.isNotBlank()) {
                // The address is tinted and clickable only when a directions URL exists. A
                // separate route link is then added below it.
                val route = organization.directionsURL
                Text(
                    organization.fullAddress,
                    color = if (route != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    lineHeight = 24.sp,
                    modifier = if (route != null) Modifier.clickable(role = Role.Button) { onOpen(route) } else Modifier
                )
                route?.let { ContactLink(tr("Построить маршрут"), it, onOpen) }
            }
            if (organization.category != "administration") {
                Text(
                    tr(
                        if (municipalityAGS in organization.coverageAGSVerified && organization.coverageSourceURLs.isNotEmpty()) {
                            "Обслуживание выбранного города подтверждено источником."
                        } else {
                            "Уточните, обслуживает ли организация ваш адрес."
                        }
                    ),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            organization.note?.let { Text(tr(it), fontSize = 15.sp, lineHeight = 21.sp) }
            // A phone number for which phoneURI returns null gets no row at all.
            organization.phones.forEach { phone ->
                NrwDirectory.phoneURI(phone)?.let { ContactLink(tr("Позвонить: %1", phone), it, onOpen) }
            }
            organization.emails.forEach { email ->
                NrwDirectory.emailURI(email)?.let { ContactLink(email, it, onOpen) }
            }
            // Only the host of each website is shown as the label, while the full URL is opened.
            links.forEach { link -> ContactLink(tr("Сайт: %1", URI(link).host), link, onOpen) }
            if (sources.isNotEmpty()) {
                Text(tr("Источники"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Sources are numbered from 1 in the combined, deduplicated order.
                sources.forEachIndexed { index, source -> ContactLink("${index + 1}. ${URI(source).host}", source, onOpen) }
            }
            // Blank or null verifiedAt hides the line. Otherwise only its first ten characters are
            // shown.
            organization.verifiedAt?.takeIf(String::isNotBlank)?.let {
                Text(tr("Дата источника: %1", it.take(10)), fontSize = 13.sp)
            }
        }
    }
}

/**
 * Renders a full-width text button with a minimum height of 44dp that passes uri to onOpen. The
 * title is shown as given, so callers translate it beforehand where needed.
 */
@Composable
private fun ContactLink(title: String, uri: String, onOpen: (String) -> Unit) {
    TextButton({ onOpen(uri) }, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
        Text(title, fontSize = 16.sp, modifier = Modifier.fillMaxWidth())
    }
}
