/*
 * Renders a Compose screen where the user describes their situation, sends it through
 * NavigatorAIClient together with the catalog version, the catalog's node keys and the UI
 * language, and then shows a suggested route card, a no-match note or an error message. Every send
 * and every cancel bumps a shared generation counter, and the request coroutine writes state only
 * while its captured generation is still current. After an error, a countdown disables sending
 * until it reaches zero. Every exit path calls cancel() before invoking the navigation callback,
 * so a pending request cannot update this screen afterwards.
 */
package de.lorsanex.navigator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NavigatorAssistantScreen(
    catalog: GuidedCatalog,
    client: NavigatorAIClient,
    onBack: () -> Unit,
    onConfirmRoute: (String) -> Unit,
    onUrgent: () -> Unit,
) {
    // tr translates the visible strings, and its language property is also sent with the request.
    val tr = LocalUiText.current
    var text by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<NavigatorAIResult?>(null) }
    var problem by remember { mutableStateOf<NavigatorAIProblem?>(null) }
    // Seconds left before another send is allowed, taken from the error's retryAfterSeconds; zero
    // means sending is allowed.
    var retrySeconds by remember { mutableIntStateOf(0) }
    var request by remember { mutableStateOf<Job?>(null) }
    // Incremented on each send and each cancel; a launched request compares its captured copy
    // against this value to tell whether it is still the current one.
    var generation by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Bumps the generation before cancelling the job so that the coroutine's catch and finally
    // blocks see a mismatch and leave state alone; loading is therefore reset here rather than in
    // finally.
    fun cancel() {
        generation += 1
        request?.cancel()
        request = null
        loading = false
    }

    // Cancels the in-flight request when the screen leaves composition or the client instance
    // changes.
    DisposableEffect(client) { onDispose { request?.cancel() } }
    // Restarts whenever retrySeconds changes, and each run waits one second and decrements once,
    // so a value of 3 ticks 3→2→1→0 over about three seconds and stops at zero.
    LaunchedEffect(retrySeconds) {
        if (retrySeconds > 0) {
            delay(1_000)
            retrySeconds -= 1
        }
    }
    // System back does the same as the on-screen back button.
    BackHandler { cancel(); onBack() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { cancel(); onBack() }) { Text(tr("Назад")) }
            TextButton(onClick = { cancel(); onUrgent() }) { Text(tr("Срочная помощь")) }
        }
        Text(tr("Опишите свою ситуацию"), style = MaterialTheme.typography.headlineMedium)
        Text(tr("ИИ предложит один из готовых маршрутов. Вы сами решите, подходит ли он."))
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it.take(NavigatorAIContract.maxTextLength)
                result = null
                problem = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("navigator_ai_text"),
            enabled = !loading,
            label = { Text(tr("С чем нужна помощь?")) },
            supportingText = { Text("${text.length} / ${NavigatorAIContract.maxTextLength}") },
            singleLine = false,
            maxLines = 6,
            minLines = 3,
        )
        if (loading) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator()
                Text(tr("Подбираем маршрут…"))
            }
            TextButton(
                onClick = { cancel() },
                modifier = Modifier.testTag("navigator_ai_cancel"),
            ) {
                Text(tr("Отменить"))
            }
        } else {
            // The button is enabled only for non-blank text with no countdown running, and onClick
            // checks the same conditions again together with !loading.
            val canSend = text.isNotBlank() && retrySeconds == 0
            Button(
                onClick = {
                    if (text.isNotBlank() && !loading && retrySeconds <= 0) {
                        result = null
                        problem = null
                        loading = true
                        generation += 1
                        // Captured before launching, so responses from earlier or cancelled
                        // requests can be recognised as stale.
                        val currentGeneration = generation
                        request = scope.launch {
                            // Results of a request that was cancelled or superseded are ignored.
                            try {
                                // The catalog's version and node keys are sent with the text, and
                                // the returned route id is later looked up in the same catalog.
                                val response = client.assist(
                                    text,
                                    catalog.version,
                                    catalog.nodes.keys,
                                    tr.language,
                                )
                                if (currentGeneration == generation) result = response
                            } catch (error: NavigatorAIException) {
                                if (currentGeneration == generation) {
                                    problem = error.problem
                                    // A retryAfterSeconds of zero leaves sending enabled
                                    // immediately, and a positive value starts the countdown
                                    // effect above.
                                    retrySeconds = error.retryAfterSeconds
                                }
                            } finally {
                                // When cancel() has already changed the generation, this check
                                // fails and the flag that cancel() set stays in place.
                                if (currentGeneration == generation) loading = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("navigator_ai_send"),
                enabled = canSend,
            ) {
                Text(
                    when {
                        // The countdown label takes priority over the retry label, which in turn
                        // replaces the default one after an error.
                        retrySeconds > 0 -> tr("Повторить через %1 с", retrySeconds)
                        problem != null -> tr("Попробовать ещё раз")
                        else -> tr("Подобрать маршрут")
                    },
                )
            }
        }
        problem?.let {
            Text(
                problemText(it, tr),
                modifier = Modifier.testTag("navigator_ai_error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        when (val current = result) {
            null -> Unit
            is NavigatorAIResult.Suggested -> {
                // If the suggested id has no node in the local catalog, nothing is rendered for
                // the result, neither a card nor a message.
                val node = catalog.node(current.routeId)
                if (node != null) {
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .testTag("navigator_ai_suggestion")
                    ) {
                        Column(
                            Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(tr("Подходит этот маршрут?"), style = MaterialTheme.typography.titleMedium)
                            Text(node.title, style = MaterialTheme.typography.titleLarge)
                            Text(node.body)
                            // Only the route with id "letter" gets this extra note pointing to
                            // DocZen.
                            if (current.routeId == "letter") {
                                Text(tr("Для перевода и разбора самого письма используйте DocZen. Здесь — порядок дальнейших действий."))
                            }
                            Button(
                                onClick = { cancel(); onConfirmRoute(current.routeId) },
                                modifier = Modifier.testTag("navigator_ai_confirm"),
                            ) {
                                Text(tr("Да, открыть этот маршрут"))
                            }
                        }
                    }
                }
            }

            // Shown when the service answered but chose no route; the text field remains editable
            // for another attempt.
            NavigatorAIResult.NoMatch -> Text(tr("Не удалось уверенно подобрать маршрут. Уточните ситуацию или выберите её самостоятельно."))
        }
        // Manual selection leaves through the same path as back and cancels any pending request.
        TextButton(onClick = { cancel(); onBack() }, modifier = Modifier.fillMaxWidth()) {
            Text(tr("Выбрать самостоятельно"))
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Maps each problem to a user message, with InvalidResponse and Unavailable sharing one text;
 * because this is an exhaustive expression when with no else branch, a new NavigatorAIProblem
 * value needs its own branch here.
 */
private fun problemText(problem: NavigatorAIProblem, tr: UiText): String = when (problem) {
    NavigatorAIProblem.InvalidInput ->
        tr("Опишите ситуацию коротко, не вставляя документ целиком.")

    NavigatorAIProblem.Network ->
        tr("Не удалось связаться с сервером. Проверьте интернет или выберите маршрут самостоятельно.")

    NavigatorAIProblem.Timeout ->
        tr("Ответ не пришёл вовремя. Можно повторить или выбрать маршрут самостоятельно.")

    NavigatorAIProblem.RateLimited ->
        tr("Сервис занят. Подождите немного перед повтором.")

    NavigatorAIProblem.CatalogMismatch ->
        tr("Каталог приложения отличается от серверного. Выберите маршрут самостоятельно; для ИИ может потребоваться обновление приложения.")

    NavigatorAIProblem.InvalidResponse,
    NavigatorAIProblem.Unavailable ->
        tr("ИИ сейчас недоступен. Выберите маршрут самостоятельно или попробуйте позже.")
}
