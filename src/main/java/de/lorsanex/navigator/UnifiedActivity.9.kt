/*
 * Draws a bar of four navigation tabs, each with an icon and a label. It highlights the active tab
 * and passes a tapped tab's key to the navigate callback. On TV the row is taller and
 * wider-spaced, and its divider sits below the row instead of above it. Each tab also tracks its
 * own focus there, drawing a mint fill and brand border while focused.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Navigation tab bar; on TV the "home" tab takes the initial focus.
@Composable private fun NativeTabs(active:String, lang:String, tv:Boolean, navigate:(String)->Unit){
  // Any active value outside the four keys, such as "profile", falls back to "home", so exactly
  // one tab is always drawn as selected.
  val tabs=listOf("home","tasks","news","settings"); val at=if(active in tabs)active else "home"
  val homeFocusRequester = remember { FocusRequester() }
  // Keyed on tv, so focus is requested when the bar first composes on TV and again only if tv
  // later turns true; the requester is attached to the home tab further down.
  LaunchedEffect(tv) { if(tv) homeFocusRequester.requestFocus() }
  Column(Modifier.fillMaxWidth().background(NativeUi.background),Arrangement.Top,Alignment.Start){
    if(!tv){HorizontalDivider(color=NativeUi.line)}
    Row(Modifier.fillMaxWidth().heightIn(min=if(tv)64.dp else 62.dp).padding(horizontal=if(tv)30.dp else 2.dp),
      Arrangement.spacedBy(if(tv)12.dp else 1.dp),Alignment.CenterVertically){
      tabs.forEach{tab->
        var focused by remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(12.dp)
        val onFocusChanged = remember { { state: FocusState -> focused = state.isFocused } }
        // Keyed on navigate and tab, so the click lambda is rebuilt only when the callback
        // changes.
        val onClick = remember(navigate, tab) { { navigate(tab) } }
        // weight(1f) splits the row evenly among the four tabs; clip precedes background and
        // clickable, so the fill and the touch ripple follow the rounded shape.
        Column(Modifier.weight(1f)
          .then(if(tv && tab=="home") Modifier.focusRequester(homeFocusRequester) else Modifier)
          .onFocusChanged(onFocusChanged)
          .clip(shape)
          .background(if(focused) NativeUi.mint else NativeUi.background)
          .border(if(focused) 3.dp else 0.dp, if(focused) NativeUi.brand else Color.Transparent, shape)
          .clickable(role=Role.Tab, onClick=onClick)
          .padding(horizontal=2.dp,vertical=5.dp),
          verticalArrangement=Arrangement.spacedBy(3.dp),horizontalAlignment=Alignment.CenterHorizontally){
          // This pill behind the icon marks the selected tab, whatever the focus state.
          Box(
            Modifier
              .width(41.dp)
              .height(27.dp)
              .clip(shape)
              .background(if(at==tab) NativeUi.mint else Color.Transparent),
            contentAlignment = Alignment.Center
          ){
            Icon(NativeUi.icon(tab),null,Modifier.size(20.dp),tint=if(at==tab)NativeUi.brand else NativeUi.ink)
          }
          // The label is looked up by tab key and language, and it is bold only on the selected
          // tab.
          Text(NativeUi.text(tab,lang),fontSize=12.sp,fontWeight=if(at==tab)FontWeight.Bold else FontWeight.Normal)
        }
      }
    }
    if(tv){HorizontalDivider(color=NativeUi.line)}
  }
}
