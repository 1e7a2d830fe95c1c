/*
 * Supplies the app's shared look and wording from one singleton: fixed colors, a phrase lookup,
 * and mappings from symbol names to Material icons. The phrase lookup first reads the built-in
 * pipe-separated table, taking the slot whose position matches the language code's position in
 * languageOrder. Only keys missing from that table go to catalog, so catalog must be assigned
 * before any such key is requested. The tone and icon mappings are plain when expressions with an
 * else branch, so any id, known or not, yields a color or an icon.
 */
package de.lorsanex.navigator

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
import androidx.compose.ui.graphics.Color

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
