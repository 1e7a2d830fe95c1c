/*
 * Draws one clickable tile for a module described by a JSON object: a rounded badge with an icon
 * picked by the module's id, a trailing chevron, then a bold title and a subtitle fetched for the
 * given language. Keyboard or remote focus is tracked in local state and switches the background
 * and border, and every size shrinks when localNativeTv reports a TV.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun ModuleTile(
    module: JSONObject,
    lang: String,
    modifier: Modifier,
    click: () -> Unit
) {
    // getString throws if "id" is absent, so a module without one fails here instead of drawing a
    // tile without tone or icon.
    val id = module.getString("id")
    val tv = localNativeTv.current
    // Starts false and is set only by onFocusChanged, so the focused look shows only while the
    // tile holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(15.dp)
    // Order matters: clip precedes background and clickable so fill and ripple stay inside the
    // rounded shape, and padding comes last so it insets only the content, leaving the whole tile
    // clickable.
    Column(
        modifier = modifier
            .heightIn(min = if (tv) 94.dp else 104.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) NativeUi.tone(id) else NativeUi.surface)
            .border(if (focused) 3.dp else 1.dp, if (focused) NativeUi.brand else NativeUi.line, shape)
            .clickable(role = Role.Button, onClick = click)
            .padding(if (tv) 8.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (tv) 3.dp else 5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(if (tv) 31.dp else 36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NativeUi.tone(id)),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the icon as decorative; the title text
                // carries the meaning.
                Icon(NativeUi.icon(id), null, Modifier.size(22.dp), tint = NativeUi.ink)
            }
            // The weighted spacer takes the free width, pushing the chevron to the row's right
            // edge.
            Spacer(Modifier.weight(1f))
            NativeChevron(Modifier.size(17.dp))
        }
        Text(phrase(module, "title", lang), fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(phrase(module, "subtitle", lang), fontSize = 13.sp)
    }
}
