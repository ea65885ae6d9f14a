package com.nortetix.sleep

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -B -q test -Dtest=Start`): the backend stand-in on a free local port (it points `api.host` and
 * `weather.url` at itself), then MainActivity through its real onCreate under Robolectric. Once the community feed
 * (its topics and first posts) has loaded it prints the texts on screen and writes target/start.png. Not one of the tests (surefire runs *Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        println("backend: " + TestBackend.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(60_000) { texts().let { t -> "分享" in t && t.any { it.startsWith("#") } } }
            println(texts().joinToString("\n"))
            scenario.onActivity { a ->
                val v = a.window.decorView
                val image = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(image))
                File("target/start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start.png")
        }
    }

    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
