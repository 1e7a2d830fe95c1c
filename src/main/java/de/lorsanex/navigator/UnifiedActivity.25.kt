/*
 * Builds the emergency screen body and shares plain text. emergencyBodyContent lists four fixed
 * hotlines, as read-only cards on TV and as dialable rows elsewhere. It then adds one row per
 * urgent catalog entry that has a route, and tapping that row passes the route id to open.
 * nativeShare tries a chooser for a text send intent and otherwise falls back to the clipboard.
 */
package de.lorsanex.navigator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun emergencyBodyContent(
    scope: androidx.compose.foundation.layout.ColumnScope,
    t: (String) -> String,
    tv: Boolean,
    catalog: NativeCatalog,
    context: Context,
    lang: String,
    open: (String) -> Unit
) {
    Text(t("emergencyText"), fontSize = 18.sp)
    if (tv) Text(t("televisionCall"), fontWeight = FontWeight.Bold)
    listOf("112" to "ambulance", "110" to "police", "116117" to "urgentHealth", "115" to "publicInfo")
        .forEach { (number, key) ->
            val value = if (number == "116117") "116 117" else number
            if (tv) NativeCard { Text(value, fontSize = 27.sp, fontWeight = FontWeight.Bold); Text(t(key)) }
            else {
                // The lambda is cached until context, scope, number or t changes. The trailing
                // Unit makes its type () -> Unit even when the dial or toast branch runs.
                val call = remember(context, scope, number, t) {
                    {
                        // Without a dialer, show a hint to call from another device.
                        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
                            .onFailure { Toast.makeText(context, t("televisionCall"), Toast.LENGTH_SHORT).show() }
                        Unit
                    }
                }
                // 112 and 110 are coloured as danger, 116117 and 115 as brand.
                NativeRow(value, "phone", call, t(key), if (number in setOf("112", "110")) NativeUi.danger else NativeUi.brand)
            }
        }
    catalog.urgent.filterNot { it == "health.emergency" }.forEach { id ->
        val route = catalog.routeId(id) ?: return@forEach
        val situation = catalog.situation(id)
        val destination = situation?.let { phrase(it, "title", lang).orEmpty() }.orEmpty()
        val action = remember(open, route) { { open(route) } }
        NativeRow(destination, "navigator", action)
    }
}

fun nativeShare(context: Context, title: String, text: String, lang: String, tv: Boolean = false) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
    // On TV the chooser is never attempted. Elsewhere openedSheet is false only if startActivity
    // throws.
    val openedSheet = if (tv) false else runCatching { context.startActivity(Intent.createChooser(send, NativeUi.text("share", lang))) }.isSuccess
    // On TV or without a share sheet, copy the text to the clipboard instead.
    if (!openedSheet) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(title, text))
        // The confirmation toast appears only when the clipboard service was obtained.
        if (clipboard != null) Toast.makeText(context, NativeUi.text("copied", lang), Toast.LENGTH_SHORT).show()
    }
}
