/*
 * The start command's host stand-in: Robolectric plays the Android device here. It starts the
 * stand-in services (StubServer), then launches UnifiedActivity and MainActivity as the launcher
 * would and prints the texts that each first screen shows, with a PNG screenshot of each in
 * target/screens/ where Robolectric's native graphics can draw. Run it with the README's start
 * command; surefire leaves it out of the plain test run, since its name does not end in Test.
 */
package de.lorsanex.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lorsanex.navigator.MainActivity
import de.lorsanex.navigator.UnifiedActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun unified() = show(UnifiedActivity::class.java)

    @Test fun navigator() = show(MainActivity::class.java)

    private fun show(activity: Class<out ComponentActivity>) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), activity)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ActivityScenario.launch<ComponentActivity>(intent).use { scenario ->
            compose.waitForIdle()
            val texts = mutableListOf<String>()
            // A dialog is a root of its own, drawn above the screen.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { collect(it, texts) }
            println("== ${activity.simpleName}: first screen ==")
            texts.distinct().forEach { println("  $it") }
            val png = File("target/screens/${activity.simpleName}.png")
            scenario.onActivity { screen ->
                runCatching {
                    val view = screen.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.parentFile.mkdirs()
                    png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }.onSuccess { println("  screenshot: ${png.path}") }.onFailure { println("  no screenshot: ${it.message}") }
            }
        }
    }

    private fun collect(node: SemanticsNode, texts: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
        node.children.forEach { collect(it, texts) }
    }

    companion object {
        private var server: StubServer? = null

        @BeforeClass @JvmStatic fun services() { server = StubServer.start() }

        @AfterClass @JvmStatic fun stop() { server?.stop() }
    }
}
