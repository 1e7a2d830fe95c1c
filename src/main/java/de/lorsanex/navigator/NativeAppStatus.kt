/*
 * Wraps the app's content in a gate driven by a remote status manifest that can announce scheduled
 * maintenance, block the app during maintenance, or demand an update. The manifest is fetched
 * when the lifecycle reaches STARTED and once a minute while it stays there, parsed into a
 * NativeAppStatusPolicy and cached as raw text in shared preferences, so the last good policy
 * applies at the next launch before any network reply. The gate result comes from the policy
 * together with the installed version code, the clock and, for the Play build, the version Google
 * Play reports. Blocking screens offer refresh, a Play link and an emergency dialog with dial
 * buttons.
 */
package de.lorsanex.navigator

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

private const val AndroidStatusUrl = "https://api.status.example/app-status/v1/android.json"
private const val AndroidStatusCacheKey = "native-android-status-v1"
private const val LorsaNexPlayPackage = "de.lorsanex.navigator"
/**
 * Redirects are not followed, so a 3xx reply reaches readAndroidStatus as a non-200 code and is
 * discarded; callTimeout caps the whole call at 8 seconds.
 */
private val statusHttp = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .callTimeout(8, TimeUnit.SECONDS)
    .build()

@Composable
fun NativeAppStatus(lang: String, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val preferences = remember(ctx) { ctx.getSharedPreferences("lorsanex-app-status", Context.MODE_PRIVATE) }
    // Seeded from the cached manifest text, so a blocking policy keeps applying offline; an
    // unparsable cache yields null, which gates as AVAILABLE.
    val policyState = remember(preferences) {
        mutableStateOf(preferences.getString(AndroidStatusCacheKey, null)?.let(NativeAppStatusPolicy::parse))
    }
    val policy by policyState
    // Read once per Context; 0 when the package lookup fails.
    val installed = remember(ctx) { installedVersionCode(ctx) }
    // Version code that Play reports as newer than the installed one, passed to gate; null when
    // unknown or not newer.
    val likelyAvailableState = remember { mutableStateOf<Long?>(null) }
    val likelyAvailable by likelyAvailableState
    val mutex = remember { Mutex() }
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    // Clock snapshot used by gate. It only advances when a refresh ends or a maintenance boundary
    // passes, so the gate is not re-evaluated on every frame.
    val nowMillisState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var nowMillis by nowMillisState
    var showDetails by remember { mutableStateOf(false) }
    var showEmergency by remember { mutableStateOf(false) }

    LaunchedEffect(lifecycle) {
        // Runs the refresh loop each time the lifecycle enters STARTED and cancels it when the
        // lifecycle drops below STARTED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            refreshLoop(mutex, preferences, installed, ctx, refreshingState, policyState, likelyAvailableState, nowMillisState)
        }
    }
    val status = policy
    val maintenance = status?.maintenance
    // Recompute the gate once the next maintenance boundary is reached.
    LaunchedEffect(status?.maintenance, nowMillis) {
        val window = policy?.maintenance ?: return@LaunchedEffect
        val now = Instant.ofEpochMilli(nowMillis)
        // Picks the nearest boundary still ahead. Example: now 10:00, start 11:00, end 12:00 waits
        // until 11:00; the new nowMillis restarts this effect, which then waits for 12:00. Once
        // both are past, nothing is scheduled.
        val transition = listOf(window.startsAt, window.endsAt).firstOrNull { it > now } ?: return@LaunchedEffect
        // coerceAtLeast(1) keeps the delay positive when the boundary passed between the snapshot
        // and this call.
        delay((transition.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1))
        nowMillis = System.currentTimeMillis()
    }

    // With no policy at all, the content is shown ungated.
    val state = status?.gate(Instant.ofEpochMilli(nowMillis), installed, likelyAvailable) ?: NativeStatusGate.AVAILABLE

    when (state) {
        // SCHEDULED shows a banner above the content; AVAILABLE shows the content alone.
        NativeStatusGate.AVAILABLE, NativeStatusGate.SCHEDULED -> Column(
            if (state == NativeStatusGate.SCHEDULED) Modifier.fillMaxSize().background(NativeUi.background).safeDrawingPadding()
            else Modifier.fillMaxSize().background(NativeUi.background),
            Arrangement.Top, Alignment.Start,
        ) {
            if (state == NativeStatusGate.SCHEDULED) {
                val startsAt = maintenance?.let { localizedStatusTime(it.startsAt, lang) }
                TextButton(onClick = { showDetails = true }, Modifier.fillMaxWidth().background(NativeUi.amber)) {
                    // The start time is dropped from the banner when the policy carries no
                    // maintenance window.
                    Text(listOfNotNull(statusLabel("scheduled", lang), startsAt).joinToString(" · "), color = NativeUi.ink)
                }
            }
            // weight(1f) gives the content all the height left below the banner.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        }
        NativeStatusGate.MAINTENANCE, NativeStatusGate.UPDATE_REQUIRED -> {
            val update = state == NativeStatusGate.UPDATE_REQUIRED
            // A message for the current language from the manifest wins; otherwise the built-in
            // body text is used.
            val message = if (update) status?.update?.messages?.get(lang) ?: statusLabel("updateBody", lang)
                          else maintenance?.messages?.get(lang) ?: statusLabel("maintenanceBody", lang)
            Box(Modifier.fillMaxSize().background(NativeUi.background).safeDrawingPadding().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
                Column(Modifier.widthIn(max = 620.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(statusLabel(if (update) "update" else "maintenance", lang), color = NativeUi.ink, style = MaterialTheme.typography.headlineMedium)
                    Text(message, color = NativeUi.ink, style = MaterialTheme.typography.bodyLarge)
                    if (update) status?.update?.minimumVersion?.let { Text("LorsaNex $it", color = NativeUi.muted) }
                    if (!update && maintenance != null) Text(statusLabel("ends", lang) + " " + localizedStatusTime(maintenance.endsAt, lang), color = NativeUi.muted)
                    if (update) NativePrimary(statusLabel("openPlay", lang), { openPlay(ctx) }, Modifier.fillMaxWidth())
                    // Disabled while a refresh runs; the mutex still guards against a second
                    // concurrent call.
                    NativePrimary(statusLabel("refresh", lang), { scope.launch { refreshOnce(mutex, preferences, installed, ctx, refreshingState, policyState, likelyAvailableState, nowMillisState) } }, Modifier.fillMaxWidth(), enabled = !refreshing)
                    TextButton(onClick = { showEmergency = true }, Modifier.fillMaxWidth()) { Text(NativeUi.text("emergency", lang), color = NativeUi.danger) }
                }
            }
        }
    }
    // The dialog stays only while the state is SCHEDULED, so it disappears when maintenance
    // begins.
    if (showDetails && maintenance != null && state == NativeStatusGate.SCHEDULED) AlertDialog(
        { showDetails = false },
        confirmButton = { TextButton(onClick = { showDetails = false }) { Text(NativeUi.text("close", lang)) } },
        title = { Text(statusLabel("scheduled", lang)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(maintenance.messages[lang] ?: statusLabel("scheduledBody", lang))
            Text(localizedStatusTime(maintenance.startsAt, lang) + " – " + localizedStatusTime(maintenance.endsAt, lang))
        } },
    )
    if (showEmergency) {
        // On a TV the numbers are listed as plain text with a note instead of dial buttons.
        val tv = LocalNativeTv.current
        AlertDialog(
            { showEmergency = false },
            confirmButton = { TextButton(onClick = { showEmergency = false }) { Text(NativeUi.text("close", lang)) } },
            title = { Text(NativeUi.text("emergency", lang)) },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (tv) Text(NativeUi.text("televisionCall", lang))
                listOf("112" to "ambulance", "110" to "police", "116117" to "urgentHealth").forEach { (number, key) ->
                    val label = "$number · ${NativeUi.text(key, lang)}"
                    if (tv) Text(label) else NativePrimary(label, { openDialer(ctx, number) }, Modifier.fillMaxWidth())
                }
            } },
        )
    }
}

/**
 * One refresh of the status gate: fetches and parses the manifest, caches it, and asks Play for the
 * offered version when an update is needed. Writes its results into the caller's states.
 */
internal suspend fun refreshNativeAppStatus(
    refreshLock: Mutex, preferences: SharedPreferences, installed: Long, context: Context,
    refreshing: MutableState<Boolean>, policy: MutableState<NativeAppStatusPolicy?>,
    confirmedCode: MutableState<Long?>, nowMillis: MutableLongState
) {
    // tryLock drops an overlapping refresh instead of queueing it, e.g. a Refresh tap while
    // the STARTED refresh is still running.
    if (!refreshLock.tryLock()) return
    refreshing.value = true
    try {
        // A failed fetch or unparsable manifest leaves the current policy and the cache
        // untouched; only a parsed manifest is stored.
        readAndroidStatus()?.let { manifest ->
            NativeAppStatusPolicy.parse(manifest)?.let { parsed ->
                if (policy.value?.update?.minimumVersionCode != parsed.update?.minimumVersionCode) confirmedCode.value = null
                policy.value = parsed
                preferences.edit().putString(AndroidStatusCacheKey, manifest).apply()
            }
        }
        // Play is queried only when an update is needed and the running package is the Play
        // package; in every other case the stored Play code is cleared.
        if (policy.value?.needsUpdate(installed) == true && context.packageName == LorsaNexPlayPackage) {
            // An unknown Play version keeps the last confirmed code.
            availablePlayVersionCode(context)?.let { code -> confirmedCode.value = code.takeIf { it > installed } }
        } else confirmedCode.value = null
    } finally {
        // Advancing nowMillis in finally re-keys the maintenance timer and re-evaluates the
        // gate even when the fetch failed.
        nowMillis.longValue = System.currentTimeMillis()
        refreshing.value = false
        refreshLock.unlock()
    }
}

private fun installedVersionCode(context: Context): Long = runCatching {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 the long version code is read; older releases only expose the int field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}.getOrDefault(0)

/**
 * Returns the manifest text, or null for any non-200 status, missing or oversized body, or
 * IOException.
 */
private suspend fun readAndroidStatus(): String? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url(System.getProperty("lorsanex.status.url", AndroidStatusUrl))
            .header("Accept", "application/json")
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        statusHttp.newCall(request).execute().use { response ->
            if (response.code != 200) return@use null
            val body = response.body ?: return@use null
            // Manifests larger than 32 KiB are rejected.
            if (body.contentLength() > 32 * 1024) return@use null
            val source = body.source()
            // request returns true only when more than 32 KiB can be buffered, so a body of
            // exactly 32768 bytes is accepted and 32769 is rejected.
            if (source.request(32 * 1024 + 1)) return@use null
            source.readUtf8()
        }
    } catch (_: IOException) { null }
}

/**
 * Resolves to null when the manager cannot be created, the update-info task fails, or 6 seconds
 * pass without an answer.
 */
private suspend fun availablePlayVersionCode(context: Context): Long? =
    withTimeoutOrNull(6000) {
        suspendCancellableCoroutine<Long?> { continuation ->
            val manager = runCatching { AppUpdateManagerFactory.create(context) }.getOrNull()
            if (manager == null) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            // The listener resumes the continuation exactly once; after a timeout the continuation
            // is already cancelled.
            manager.appUpdateInfo.addOnCompleteListener(NativeAppStatusPlayVersionListener<AppUpdateInfo>(continuation))
        }
    }

/**
 * Uses the language's locale for wording and the device time zone for the clock time.
 */
private fun localizedStatusTime(instant: Instant, lang: String): String =
    DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(lang))
        .withZone(ZoneId.systemDefault())
        .format(instant)

private fun openPlay(context: Context) {
    try {
        // Tries the Play Store app first, then falls back to the web page; a failure there is
        // silently ignored.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.lorsanex.navigator")))
    } catch (_: ActivityNotFoundException) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.lorsanex.navigator"))) }
    }
}

private fun openDialer(context: Context, number: String) {
    // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
}

/**
 * Positions match the segment order in each label. Example: "en" has index 2, so statusLabel
 * returns the third segment of the pipe-split value.
 */
private val statusLanguageOrder = listOf("de", "es", "en", "fr", "uk", "ru", "ar")
private val statusLabels = mapOf(
    "scheduled" to "Wartungsarbeiten geplant|Mantenimiento programado|Scheduled maintenance|Maintenance prévue|Заплановане обслуговування|Запланированы технические работы|صيانة مجدولة",
    "scheduledBody" to "LorsaNex ist während dieser Zeit vorübergehend nicht verfügbar.|LorsaNex no estará disponible durante ese periodo.|LorsaNex will be unavailable during this period.|LorsaNex sera indisponible pendant cette période.|У цей час LorsaNex буде тимчасово недоступний.|В это время LorsaNex будет временно недоступен.|لن يتوفر LorsaNex خلال هذه الفترة.",
    "maintenance" to "Wartungsarbeiten|Mantenimiento|Maintenance|Maintenance|Технічне обслуговування|Технические работы|صيانة",
    "maintenanceBody" to "LorsaNex ist vorübergehend nicht verfügbar.|LorsaNex no está disponible temporalmente.|LorsaNex is temporarily unavailable.|LorsaNex est temporairement indisponible.|LorsaNex тимчасово недоступний.|LorsaNex временно недоступен.|LorsaNex غير متاح مؤقتًا.",
    "ends" to "Voraussichtlich bis|Hasta aproximadamente|Expected to end|Fin prévue|Орієнтовно до|Ориентировочно до|النهاية المتوقعة",
    "update" to "Update erforderlich|Actualización obligatoria|Update required|Mise à jour obligatoire|Потрібне оновлення|Требуется обновление|التحديث مطلوب",
    "updateBody" to "Aktualisieren Sie LorsaNex, um die App weiter zu nutzen.|Actualice LorsaNex para seguir usando la aplicación.|Update LorsaNex to continue using the app.|Mettez à jour LorsaNex pour continuer à utiliser l’application.|Оновіть LorsaNex, щоб далі користуватися застосунком.|Обновите LorsaNex, чтобы продолжить пользоваться приложением.|حدّث LorsaNex لمواصلة استخدام التطبيق.",
    "openPlay" to "Bei Google Play öffnen|Abrir en Google Play|Open in Google Play|Ouvrir dans Google Play|Відкрити в Google Play|Открыть в Google Play|افتح في Google Play",
    "refresh" to "Erneut prüfen|Volver a comprobar|Check again|Vérifier de nouveau|Перевірити ще раз|Проверить снова|تحقّق مجددًا",
)
// Labels hold one translation per language in statusLanguageOrder; unknown languages fall back to the first.
private fun statusLabel(key: String, lang: String): String =
    statusLabels.getValue(key).split('|').let { values -> values.getOrNull(statusLanguageOrder.indexOf(lang)) ?: values.first() }
