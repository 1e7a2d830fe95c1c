/*
 * Builds shared Compose controls (pill buttons, list rows, a direction-aware chevron, cards and a
 * TV key handler for text fields), all styled from NativeUi colors and icons. Each control reads
 * LocalNativeTv, so a TV layout must provide true above them to get the taller targets and D-pad
 * handling. Buttons and rows keep their own focused flag in remembered state, fed by
 * onFocusChanged, and use it to thicken and recolor the border so the focused control stands out.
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
