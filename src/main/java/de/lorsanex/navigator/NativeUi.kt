/*
 * Supplies the app's shared look and wording from one singleton: fixed colors, a phrase lookup,
 * and mappings from symbol names to Material icons. The phrase lookup first reads the built-in
 * pipe-separated table, taking the slot whose position matches the language code's position in
 * languageOrder. Only keys missing from that table go to catalog, so catalog must be assigned
 * before any such key is requested. The tone and icon mappings are plain when expressions with an
 * else branch, so any id, known or not, yields a color or an icon.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* NativeUi holds visual tokens, localized app phrases and the Material
icons for named app symbols. */
object NativeUi {
    /**
     * Each color is written as 0xAARRGGBB with alpha FF, so all of them are fully opaque.
     * background, surface and line are light neutrals, while ink, muted and brand are much darker
     * values suited to drawing on top of them.
     */
    val background = Color(0xFFF8F7F1)
    val surface = Color(0xFFFFFEFA)
    val ink = Color(0xFF15201E)
    val muted = Color(0xFF475B52)
    val brand = Color(0xFF184935)
    val line = Color(0xFFDADFD4)
    /**
     * mint through teal are the pale fills that tone() returns. mint is also its fallback for
     * unknown ids, and amber is shared by two ids.
     */
    val mint = Color(0xFFE3EEE2)
    val blue = Color(0xFFE8F0F3)
    val violet = Color(0xFFEEE8F5)
    val rose = Color(0xFFF7E9EA)
    val amber = Color(0xFFFBEFD7)
    val teal = Color(0xFFE2EFEB)
    val danger = Color(0xFF8C302A)
    // The home screen's location block: a yellow audience panel beside a berry place tile.
    val yellow = Color(0xFFF6E08A)
    val berry = Color(0xFFEBD3E0)
    // The audience line of the home screen; phones break it after its first word.
    val audience = "Neu in NRW"

    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException. In
     * this object it is read only by text(), and only for keys that the additions table lacks, so
     * lookups of built-in keys work even before it is set.
     */
    internal lateinit var catalog: NativeCatalog
    /**
     * A phrase's slot number is its language's index here, so "fr" at index 3 selects the fourth
     * segment. Adding a language means appending it here and appending a segment at the same
     * position in every phrase. A phrase with fewer segments falls back to German for the
     * languages it is missing, and a '|' inside a phrase would shift every later language by one.
     */
    private val languageOrder = listOf("de", "es", "en", "fr", "uk", "ru", "ar")
    // One phrase per language, separated by '|', in the order of languageOrder.
    private val additions = mapOf(
        "home" to "Start|Inicio|Home|Accueil|Головна|Главная|الرئيسية",
        "tasks" to "Aufgaben|Tareas|Tasks|Tâches|Справи|Мои дела|مهامي",
        "news" to "Aktuelles|Noticias|News|Actualités|Новини|Новости|الأخبار",
        "settings" to "Einstellungen|Ajustes|Settings|Réglages|Налаштування|Настройки|الإعدادات",
        "sections" to "Oder wählen Sie einen Bereich|O elija una sección|Or choose a section|Ou choisissez une rubrique|Або виберіть розділ|Или выберите раздел|أو اختر قسمًا",
        "city" to "Ort wählen|Elegir localidad|Choose a town|Choisir une commune|Вибрати місто|Указать город|اختر المدينة",
        "voiceOff" to "Spracheingabe ist hier nicht verfügbar. Schreiben Sie Ihre Frage.|La voz no está disponible aquí. Escriba su pregunta.|Voice input is unavailable here. Type your question.|La commande vocale est indisponible ici. Saisissez votre question.|Голосове введення тут недоступне. Введіть запитання.|Голосовой ввод здесь недоступен. Напишите вопрос.|الإدخال الصوتي غير متاح هنا. اكتب سؤالك.",
        "chooseRoute" to "Womit möchten Sie anfangen?|¿Por dónde quiere empezar?|Where would you like to start?|Par quoi voulez-vous commencer ?|З чого хочете почати?|С чего начнём?|بماذا تريد أن تبدأ؟",
        "typeQuestion" to "Frage schreiben|Escribir una pregunta|Type a question|Écrire une question|Написати запитання|Написать вопрос|اكتب سؤالًا",
        "resume" to "Aufgabe fortsetzen|Continuar una tarea|Continue a task|Reprendre une tâche|Продовжити справу|Продолжить дело|تابع مهمة",
        "noSource" to "Seite konnte nicht geladen werden.|No se pudo cargar la página.|Could not load the page.|Impossible de charger la page.|Не вдалося завантажити сторінку.|Не удалось загрузить страницу.|تعذّر تحميل الصفحة.",
        "restoreOriginal" to "Original anzeigen|Mostrar original|Show original|Voir l’original|Показати оригінал|Показать оригинал|عرض النص الأصلي",
        "translatePageFailed" to "Übersetzung momentan nicht verfügbar.|Traducción no disponible en este momento.|Translation is currently unavailable.|Traduction indisponible pour le moment.|Переклад наразі недоступний.|Перевод сейчас недоступен.|الترجمة غير متاحة حاليًا.",
        "translatingPage" to "Seite wird übersetzt…|Traduciendo la página…|Translating the page…|Traduction de la page…|Перекладаємо сторінку…|Переводим страницу…|جارٍ ترجمة الصفحة…",
        "externalBrowser" to "Im Browser öffnen|Abrir en el navegador|Open in browser|Ouvrir dans le navigateur|Відкрити у браузері|Открыть в браузере|افتح في المتصفح",
        "televisionCall" to "Bitte nutzen Sie ein Telefon.|Use un teléfono.|Use a phone to call.|Utilisez un téléphone.|Зателефонуйте з телефону.|Позвоните с телефона.|استخدم الهاتف للاتصال.",
        "website" to "Webseite|Sitio web|Website|Site web|Сайт|Сайт|الموقع",
        "legal" to "Impressum|Aviso legal|Legal notice|Mentions légales|Вихідні дані|Выходные данные|البيانات القانونية",
        "family" to "Familie und meine Daten|Familia y mis datos|Family and my data|Famille et mes données|Родина та мої дані|Семья и мои данные|الأسرة وبياناتي",
        "related" to "Verwandte Fragen|Preguntas relacionadas|Related questions|Questions associées|Пов’язані питання|Связанные вопросы|أسئلة أخرى",
        "phonePrivacy" to "Sprache, Ort und Aufgaben bleiben auf diesem Gerät. Sprachaufnahme und Kamera starten nur für die ausgewählte Funktion.|El idioma, la localidad y las tareas se guardan en este dispositivo. El micrófono y la cámara se usan para la función elegida.|Language, town and tasks are saved on this device. The microphone and camera are used for the selected feature.|La langue, la commune et les tâches restent sur cet appareil. Le microphone et la caméra servent à la fonction choisie.|Мова, місто та справи зберігаються на цьому пристрої. Мікрофон і камера працюють для вибраної функції.|Язык, город и дела хранятся на этом устройстве. Камера и микрофон используются для выбранной функции.|تُحفظ اللغة والبلدة والمهام على هذا الجهاز. يُستخدم الميكروفون والكاميرا للوظيفة المحددة."
    )

    /**
     * Resolves a phrase in three steps. First it takes the segment at languageOrder.indexOf(lang).
     * If that is absent, because the language is unknown (indexOf gives -1 and getOrNull(-1) is
     * null) or the phrase has too few segments, it takes the first, German, segment. Only when the
     * key is not in additions at all does it call catalog.text. Example: text("home", "fr") splits
     * into 7 parts and index 3 gives "Accueil". text("home", "it") gives -1, then null, then
     * "Start". text("unknown", "en") goes to the catalog. The string is split again on each call
     * and nothing is cached.
     */
    fun text(key: String, lang: String): String =
        additions[key]?.split('|')?.getOrNull(languageOrder.indexOf(lang)) ?: additions[key]?.split('|')?.first() ?: catalog.text(key, lang)

    /**
     * Picks the background tint for a section id; several ids share one tint. For example,
     * "letter" and "doc" both give blue, and "job" and "money" both give amber. Any id not listed,
     * including an empty string, gets mint, so callers never receive null.
     */
    internal fun tone(id: String) = when (id) {
        "job" -> amber
        "letters", "letter", "doc" -> blue
        "health", "med" -> rose
        "help" -> violet
        "money" -> amber
        "life" -> teal
        else -> mint
    }

    /**
     * Maps a symbol name to a Material outlined icon. Several aliases lead to the same image:
     * "letters", "mail" and "doc" all give Email; "tasks", "list-checks" and "navigator" all give
     * Checklist; "job", "luggage" and "briefcase" all give WorkOutline. Matching is exact and
     * case-sensitive, so "Home" does not match "home" and falls to the else branch, which returns
     * MenuBook. "back" uses the AutoMirrored variant, which Compose flips in right-to-left layouts
     * such as the Arabic locale from languageOrder.
     */
    internal fun icon(name: String) = when (name) {
        "home", "house" -> Icons.Outlined.Home
        "pin" -> Icons.Outlined.Place
        "globe" -> Icons.Outlined.Language
        "brand" -> Icons.Outlined.GridView
        "mic" -> Icons.Outlined.Mic
        "listen" -> Icons.Outlined.VolumeUp
        "more" -> Icons.Outlined.ExpandMore
        "back" -> Icons.AutoMirrored.Outlined.ArrowBack
        "chevron" -> Icons.Outlined.ChevronRight
        "phone" -> Icons.Outlined.Phone
        "mail", "letters" -> Icons.Outlined.Email
        "recycle", "life" -> Icons.Outlined.Recycling
        "pension", "calendar-check" -> Icons.Outlined.EventAvailable
        "wallet" -> Icons.Outlined.AccountBalanceWallet
        "doc" -> Icons.Outlined.Email
        "job", "luggage" -> Icons.Outlined.WorkOutline
        "municipality", "landmark" -> Icons.Outlined.AccountBalance
        "school", "graduation-cap" -> Icons.Outlined.School
        "recognition", "badge-check" -> Icons.Outlined.Verified
        "hand-heart", "help", "care" -> Icons.Outlined.VolunteerActivism
        "users" -> Icons.Outlined.PeopleOutline
        "heart-pulse", "health", "med" -> Icons.Outlined.FavoriteBorder
        "news" -> Icons.Outlined.Newspaper
        "navigator" -> Icons.Outlined.Checklist
        "languages", "integration" -> Icons.Outlined.Translate
        "settings" -> Icons.Outlined.Settings
        "tasks", "list-checks" -> Icons.Outlined.Checklist
        "save" -> Icons.Outlined.BookmarkBorder
        "share" -> Icons.Outlined.Share
        "delete" -> Icons.Outlined.DeleteOutline
        "page" -> Icons.Outlined.OpenInNew
        "id-card", "immigration" -> Icons.Outlined.Badge
        "briefcase" -> Icons.Outlined.WorkOutline
        else -> Icons.Outlined.MenuBook
    }
}

/*
 * Builds shared Compose controls (pill buttons, list rows, a direction-aware chevron, cards and a
 * TV key handler for text fields), all styled from NativeUi colors and icons. Each control reads
 * LocalNativeTv, so a TV layout must provide true above them to get the taller targets and D-pad
 * handling. Buttons and rows keep their own focused flag in remembered state, fed by
 * onFocusChanged, and use it to thicken and recolor the border so the focused control stands out.
 */
/**
 * Defaults to false, so without a provider every control uses phone heights and tvFieldNavigation
 * returns its receiver unchanged.
 */
val LocalNativeTv = compositionLocalOf { false }

/**
 * Brand-filled pill with surface-colored text; everything else is passed straight to NativePill.
 */
@Composable
fun NativePrimary(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) = NativePill(
    label = label,
    modifier = modifier,
    enabled = enabled,
    background = NativeUi.brand,
    foreground = NativeUi.surface,
    onClick = onClick
)

@Composable
fun NativePill(
    label: String,
    modifier: Modifier = Modifier,
    symbol: String? = null,
    enabled: Boolean = true,
    background: Color = NativeUi.surface,
    foreground: Color = NativeUi.ink,
    onClick: () -> Unit
) {
    val tv = LocalNativeTv.current
    // Set only by onFocusChanged below; each change recomposes the pill with the 3dp focus border
    // or the 1dp line border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(13.dp)
    // onFocusChanged sits before clickable so it sees the focus of the focusable node that
    // clickable adds; clip precedes background so the fill follows the rounded shape, and padding
    // comes last so the content is inset inside border and click area.
    Row(
        modifier
            .heightIn(min = if (tv) 58.dp else 44.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (enabled) background else NativeUi.line)
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) Color(0xFF3C865F) else NativeUi.line,
                shape
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no symbol, the icon and its 6dp spacer are both omitted, leaving only the centered
        // label.
        symbol?.let {
            Icon(
                NativeUi.icon(it),
                null,
                Modifier.size(18.dp),
                tint = foreground
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            label,
            color = foreground,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun NativeRow(
    title: String,
    symbol: String,
    onClick: () -> Unit,
    detail: String? = null,
    color: Color = NativeUi.brand
) {
    val tv = LocalNativeTv.current
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (tv) 58.dp else 50.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) NativeUi.mint else NativeUi.surface)
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) NativeUi.brand else NativeUi.line,
                shape
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(NativeUi.icon(symbol), null, Modifier.size(22.dp), tint = color)
        // Weight 1 gives the text column all width left after the icon and chevron, keeping the
        // chevron at the trailing edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                title,
                color = NativeUi.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A null or blank detail draws nothing, so the row shows only its title.
            detail?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = NativeUi.ink, fontSize = 14.sp)
            }
        }
        NativeChevron(Modifier.size(16.dp))
    }
}

@Composable
fun NativeChevron(modifier: Modifier = Modifier) {
    Icon(
        NativeUi.icon("chevron"),
        null,
        modifier.scale(
            if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f,
            1f
        ),
        tint = NativeUi.ink
    )
}

// On TV, D-pad up/down moves focus between fields and center opens the keyboard.
@Composable
fun Modifier.tvFieldNavigation(): Modifier {
    if (!LocalNativeTv.current) return this
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered per focus manager and keyboard controller, so recomposition reuses the same
    // handler unless one of them changes.
    val onKey = remember(focus, keyboard) {
        { event: KeyEvent ->
            when {
                // Only key-down is handled; key-up and other types return false and pass on.
                event.type != KeyEventType.KeyDown -> false
                // Returns moveFocus's result, so if no field lies in that direction the key is not
                // consumed and continues to other handlers.
                event.key == Key.DirectionUp -> focus.moveFocus(FocusDirection.Up)
                event.key == Key.DirectionDown -> focus.moveFocus(FocusDirection.Down)
                // Center is consumed only when a keyboard controller exists; otherwise it falls
                // through to false.
                event.key == Key.DirectionCenter && keyboard != null -> {
                    keyboard.show()
                    true
                }

                else -> false
            }
        }
    }
    // Preview handling runs before the text field itself sees the keys, so up and down move focus
    // instead of moving the cursor.
    return onPreviewKeyEvent(onKey)
}

/**
 * Full-width rounded column with 14dp padding and 8dp between children; content runs in
 * ColumnScope.
 */
@Composable
fun NativeCard(
    background: Color = NativeUi.surface,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
