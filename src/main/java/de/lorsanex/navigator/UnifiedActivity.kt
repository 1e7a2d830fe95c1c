/*
 * Hosts the whole Compose UI: onCreate detects a TV device, loads the native catalog, picks an
 * optional test locale, then composes LorsaNexAndroid under a TV flag and a light theme from
 * NativeUi colors.
 */
package de.lorsanex.navigator

import android.app.UiModeManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider

class UnifiedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0), navigationBarStyle = SystemBarStyle.light(0, 0))
        // Either the leanback feature or a television UI mode counts as TV; a missing
        // UiModeManager makes that second check false.
        val tv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val catalog = NativeCatalog.load(this)
        // Assigned before setContent, so it is already set when composition starts.
        NativeUi.catalog = catalog
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // Only debuggable builds read the extra, and only a locale that catalog.language accepts
        // is kept; otherwise null.
        val preview = if (debug) intent.getStringExtra("lorsanex_test_locale")?.takeIf { catalog.language(it) != null } else null
        setContent {
            CompositionLocalProvider(LocalNativeTv provides tv) {
                MaterialTheme(colorScheme = lightColorScheme(primary = NativeUi.brand, onPrimary = NativeUi.surface, background = NativeUi.background, onBackground = NativeUi.ink, surface = NativeUi.surface, onSurface = NativeUi.ink, outline = NativeUi.line, surfaceVariant = NativeUi.mint, secondaryContainer = NativeUi.mint, onSecondaryContainer = NativeUi.ink, error = NativeUi.danger)) {
                    LorsaNexAndroid(catalog, preview)
                }
            }
        }
    }
}
