/*
 * Builds the shared page frame for native screens: an optional back pill, a bold heading, then the
 * page content in whatever height is left. LocalNativeTv switches the frame between TV and phone
 * sizes, and ScrollBody supplies the scrolling, evenly spaced column that page content usually
 * sits in.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The back pill is shown only when a back callback is given, so passing null gives a top-level
 * page.
 */
@Composable
private fun NativePage(title: String, lang: String, back: (() -> Unit)?, content: @Composable () -> Unit) {
    val tv = LocalNativeTv.current
    // Placing widthIn before fillMaxSize makes the fill stop at the cap (1050dp on TV, 650dp
    // otherwise), while narrower screens still use their full width.
    Column(Modifier.widthIn(max = if (tv) 1050.dp else 650.dp).fillMaxSize().padding(horizontal = if (tv) 30.dp else 16.dp)) {
        if (back != null) {
            Spacer(Modifier.height(5.dp))
            NativePill(NativeUi.text("back", lang), tag = "back", onClick = back)
        }
        // The heading semantics let accessibility services jump to the title when moving by
        // headings.
        Text(title, Modifier.padding(vertical = 9.dp).semantics { heading() }, fontSize = if (tv) 32.sp else 30.sp, fontWeight = FontWeight.Bold)
        // weight(1f) gives the content only the height left below the pill and title, so a
        // fillMaxSize child stays on screen.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

@Composable
fun ScrollBody(content: @Composable ColumnScope.() -> Unit) {
    // Applying the padding after verticalScroll puts the 18dp gap inside the scrolled content,
    // below the last item.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}
