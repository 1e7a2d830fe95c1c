/*
 * Starts the app by setting light edge-to-edge system bars and composing the themed root surface.
 * It loads NrwDirectory once on an IO thread and passes the result, a loading flag, preferences
 * and optional screenshot settings to LorsaNexApp.
 */
package de.lorsanex.navigator

import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the light system bars; the root surface pads itself with safeDrawingPadding().
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.rgb(0xF9, 0xF9, 0xF5), Color.rgb(0xF9, 0xF9, 0xF5)),
            navigationBarStyle = SystemBarStyle.light(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt()),
        )
        setContent {
            LorsaNexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                    color = Background,
                ) {
            // remember keeps one preferences object across recompositions instead of building a
            // new one each time.
            val preferences = remember { LorsaNexPreferences(this) }
            // Infix and binds tighter than !=, so this tests only the debuggable bit of flags.
            val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // The test locale extra is used only in debuggable builds and only when it names one
            // of UiText.languages; any other value gives null.
            val screenshotLanguage = if (debug) {
                intent.getStringExtra("lorsanex_test_locale")?.takeIf { it in UiText.languages }
            } else null
            // The screen extra is read only when a valid test language was set, so a screen given
            // alone is ignored.
            val screenshotScreen = screenshotLanguage?.let { intent.getStringExtra("lorsanex_test_screen") }
            var directory by remember { mutableStateOf<NrwDirectory?>(null) }
            var directoryLoading by remember { mutableStateOf(true) }
            // Keyed on Unit, the load runs once while this composition lives; directoryLoading
            // turns false after whatever load returns is stored.
            LaunchedEffect(Unit) {
                directory = withContext(Dispatchers.IO) { NrwDirectory.load(this@MainActivity) }
                directoryLoading = false
            }
            LorsaNexApp(
                directory,
                directoryLoading,
                preferences,
                screenshotLanguage,
                screenshotScreen,
            )
                }
            }
        }
    }
}
