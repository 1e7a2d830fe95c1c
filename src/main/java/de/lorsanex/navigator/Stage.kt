/*
 * Root of the guided navigator. LorsaNexApp walks through six private stages (language, place,
 * the main tabs, emergency, assistant, directory), keeps the user's choices in
 * LorsaNexPreferences and draws the guided catalog's nodes; LorsaNexTheme and Background give
 * every screen of MainActivity its light Material 3 colours.
 */
package de.lorsanex.navigator

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI

private enum class Stage {
    Language,
    Location,
    Main,
    Emergency,
    Assistant,
    Directory
}

val Background = Color(0xFFF9F9F5)

private val languageNames = mapOf(
    "ru" to "Русский", "de" to "Deutsch", "uk" to "Українська", "ar" to "العربية", "tr" to "Türkçe", "en" to "English",
)

@Composable
fun LorsaNexTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Color(0xFF184935), background = Background, surface = Color(0xFFFFFEFA),
        secondaryContainer = Color(0xFFE3EEE2), error = Color(0xFF8C302A),
    ),
    content = content,
)

@Composable
fun LorsaNexApp(
    directory: NrwDirectory?,
    directoryLoading: Boolean,
    preferences: LorsaNexPreferences,
    screenshotLanguage: String?,
    screenshotScreen: String?,
) {
    val context = LocalContext.current
    var language by remember { mutableStateOf(screenshotLanguage ?: preferences.language) }
    val tr = remember(language) { UiText.load(context, language) }
    val catalog = remember(language) { GuidedCatalog.load(context, language) }
    var client by remember { mutableStateOf(NavigatorAIClient(preferences.aiInstallId)) }
    // German phrases are read aloud in German whatever the interface language is.
    val speaker = remember { LorsaNexSpeaker(context).apply { setLanguage("de") } }
    DisposableEffect(speaker) { onDispose { speaker.close() } }
    // The screen extra names a stage or a tab; otherwise a finished onboarding opens the tabs.
    val shownTab = MainTab.entries.firstOrNull { it.name.equals(screenshotScreen, true) }
    var stage by remember {
        mutableStateOf(Stage.entries.firstOrNull { it.name.equals(screenshotScreen, true) }
            ?: if (shownTab != null || preferences.onboardingComplete) Stage.Main else Stage.Language)
    }
    var tab by remember { mutableStateOf(shownTab ?: MainTab.Home) }
    var city by remember { mutableStateOf(preferences.city) }
    var postcode by remember { mutableStateOf(preferences.postcode) }
    var route by remember { mutableStateOf(preferences.savedRoute) }
    var done by remember { mutableStateOf(preferences.completedActions) }
    var checked by remember { mutableStateOf(preferences.checkedDocuments) }
    val ars = PilotLocation.resolveArs(city, postcode)
    val open: (String) -> Unit = { uri -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } }
    // Every move along the guided path is saved, so the Cases tab can resume it after a restart.
    fun go(path: List<String>) {
        route = path
        preferences.savedRoute = path
        stage = Stage.Main
        tab = MainTab.Home
    }

    val nodeView: @Composable (GuidedNode) -> Unit = { node ->
        Text(node.title, fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
        Text(node.body, fontSize = 18.sp)
        node.warning?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 17.sp) }
        node.choices.forEach { choice ->
            ChoiceCard(choice.title, choice.subtitle) {
                preferences.answers = preferences.answers + (node.id to choice.id)
                go(route.takeWhile { it != node.id } + node.id + choice.next)
            }
        }
        if (node.documents.isNotEmpty()) Text(tr("Документы"), fontWeight = FontWeight.SemiBold)
        node.documents.forEach { document ->
            Row(Modifier.fillMaxWidth().toggleable(document.id in checked) { on ->
                checked = if (on) checked + document.id else checked - document.id
                preferences.checkedDocuments = checked
            }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(document.id in checked, null)
                Column(Modifier.weight(1f)) {
                    Text(document.title, fontSize = 17.sp)
                    Text(if (document.id in checked) document.detail else document.missing, fontSize = 14.sp)
                }
            }
        }
        val office = catalog.offices[node.officeId]
        // The local action replaces the office action only where the user's place has its ARS.
        val local = node.localActionUrl != null && ars != null && node.localActionArs == ars
        val actionUrl = if (local) node.localActionUrl else node.actionUrl
        office?.let { Text(listOfNotNull(it.name, it.address, it.phone, it.note).joinToString("\n"), fontSize = 15.sp) }
        val actions = listOfNotNull(
            actionUrl?.let { url -> ((if (local) node.localActionTitle else node.actionTitle) ?: url) to { open(url) } },
            (tr("Найти контакты в NRW") to { stage = Stage.Directory }).takeIf { office != null || node.scope == "local" },
        ).let { if (node.prefersDirectoryPrimary(office, local)) it.reversed() else it }
        actions.forEachIndexed { index, (title, onClick) ->
            if (index == 0) Button(onClick, Modifier.fillMaxWidth()) { Text(title) }
            else OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(title) }
        }
        if (actionUrl != null) {
            TextButton({
                done = if (node.id in done) done - node.id else done + node.id
                preferences.completedActions = done
            }) { Text(if (node.id in done) tr("Сделано ✓") else tr("Отметить как сделанное")) }
        }
        node.secondaryUrl?.let { url -> TextButton({ open(url) }) { Text(node.secondaryTitle ?: url) } }
        node.germanPhrase?.let { phrase ->
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Text(tr("Фраза на немецком"), fontSize = 14.sp)
                    Text(phrase, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton({ speaker.speak(phrase) }) { Text(tr("Произнести")) }
                }
            }
        }
        node.next?.let { next -> Button({ go(route.takeWhile { it != node.id } + node.id + next) }) { Text(tr("Дальше")) } }
        node.afterward?.let {
            Text(tr("Что дальше"), fontWeight = FontWeight.SemiBold)
            Text(it)
        }
        if (node.sources.isNotEmpty()) Text(tr("Источники"), fontWeight = FontWeight.SemiBold)
        node.sources.forEach { source -> TextButton({ open(source) }) { Text(URI(source).host ?: source) } }
    }

    CompositionLocalProvider(LocalUiText provides tr) {
        when (stage) {
            Stage.Language -> Page {
                Text(tr("Выберите язык"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
                UiText.languages.forEach { code ->
                    ChoiceCard(languageNames.getValue(code), null) {
                        language = code
                        preferences.language = code
                        stage = Stage.Location
                    }
                }
            }
            Stage.Location -> Page {
                Text(tr("Где вы живёте?"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
                Text(tr("Город и индекс нужны, чтобы показать местные службы."), fontSize = 18.sp)
                OutlinedTextField(city, { city = it }, Modifier.fillMaxWidth(), label = { Text(tr("Город")) }, singleLine = true)
                OutlinedTextField(
                    postcode, { postcode = normalizePostcodeInput(it) }, Modifier.fillMaxWidth(),
                    label = { Text(tr("Почтовый индекс")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Button({
                    city = city.trim()
                    preferences.city = city
                    preferences.postcode = postcode
                    preferences.onboardingComplete = true
                    go(route)
                }, Modifier.fillMaxWidth()) { Text(tr("Продолжить")) }
            }
            Stage.Emergency -> Page {
                BackHandler { stage = Stage.Main }
                TextButton({ stage = Stage.Main }) { Text(tr("Назад")) }
                catalog.node("urgent")?.let { nodeView(it) }
            }
            Stage.Assistant -> NavigatorAssistantScreen(
                catalog, client, { stage = Stage.Main }, { go(listOf(it)) }, { stage = Stage.Emergency },
            )
            Stage.Directory -> NrwDirectoryScreen(
                directory, directoryLoading, city, postcode, { stage = Stage.Main }, { stage = Stage.Emergency }, open,
            )
            Stage.Main -> Scaffold(containerColor = Background, bottomBar = {
                NavigationBar {
                    MainTab.entries.forEach {
                        NavigationBarItem(tab == it, { tab = it }, {
                            Icon(when (it) {
                                MainTab.Home -> Icons.Outlined.Home
                                MainTab.Cases -> Icons.Outlined.Checklist
                                MainTab.Family -> Icons.Outlined.Person
                            }, null)
                        }, label = { Text(tr(tabTitles.getValue(it))) })
                    }
                }
            }) { padding ->
                Page(Modifier.padding(padding)) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        TextButton({ stage = Stage.Assistant }) { Text(tr("Спросить ИИ")) }
                        TextButton({ stage = Stage.Directory }) { Text(tr("Контакты NRW")) }
                        TextButton({ stage = Stage.Emergency }) { Text(tr("Срочная помощь")) }
                    }
                    val path = route.mapNotNull(catalog::node)
                    when (tab) {
                        MainTab.Home -> {
                            val current = path.lastOrNull()
                            if (current == null) {
                                Text(tr("С чего начнём?"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
                                catalog.startIds.mapNotNull(catalog::node).forEach { start ->
                                    ChoiceCard(start.title, start.body) { go(listOf(start.id)) }
                                }
                            } else {
                                BackHandler { go(route.dropLast(1)) }
                                TextButton({ go(route.dropLast(1)) }) { Text(tr("Назад")) }
                                nodeView(current)
                            }
                        }
                        MainTab.Cases -> {
                            Text(tr("Мои дела"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
                            if (path.isEmpty()) Text(tr("Пока нет сохранённого маршрута."))
                            else ChoiceCard(path.last().title, path.joinToString(" → ") { it.title }) { tab = MainTab.Home }
                            catalog.nodes.values.filter { it.id in done }.forEach { Text("✓ " + it.title) }
                            catalog.nodes.values.flatMap { it.documents }.filter { it.id in checked }
                                .distinctBy { it.id }.forEach { Text("☑ " + it.title) }
                        }
                        MainTab.Family -> {
                            Text(tr("Мои данные"), fontSize = 29.sp, fontWeight = FontWeight.SemiBold)
                            Text(tr("Язык: %1", languageNames[language] ?: language))
                            Text(tr("Место: %1", "$postcode $city".trim()))
                            OutlinedButton({ stage = Stage.Language }, Modifier.fillMaxWidth()) { Text(tr("Изменить язык и место")) }
                            Button({
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, preferences.exportData())
                                context.startActivity(Intent.createChooser(send, tr("Экспортировать данные")))
                            }, Modifier.fillMaxWidth()) { Text(tr("Экспортировать данные")) }
                            OutlinedButton({
                                preferences.clearAll()
                                // A new client opens its session with the new install id.
                                client = NavigatorAIClient(preferences.aiInstallId)
                                language = preferences.language
                                city = ""
                                postcode = ""
                                route = emptyList()
                                done = emptySet()
                                checked = emptySet()
                                stage = Stage.Language
                            }, Modifier.fillMaxWidth()) { Text(tr("Удалить все данные"), color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            }
        }
    }
}

private val tabTitles = mapOf(MainTab.Home to "Маршруты", MainTab.Cases to "Мои дела", MainTab.Family to "Семья")

@Composable
private fun Page(modifier: Modifier = Modifier, content: @Composable () -> Unit) = Column(
    modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) { content() }

@Composable
private fun ChoiceCard(title: String, subtitle: String?, onClick: () -> Unit) =
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, fontSize = 15.sp) }
        }
    }
