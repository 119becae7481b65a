package com.solvovel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (./start, see README), not a test: MainActivity under Robolectric against the stub
 * server, carrying out the steps of the script file named by the start.script setting, one a line:
 * `tap TEXT` (or `tap TEXT #N`, the Nth of several), `type LABEL = VALUE`, `back`, `wait SECONDS`, `wait for TEXT`, `print`,
 * `screenshot FILE.png`. Without a script it waits for the first screen and prints it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = if (System.getProperty("pdd.server").isNullOrBlank()) StubServer().start() else null

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Lets the app run, its screen clock and its main thread's clock moving together, until [done]. */
    private fun run(timeout: Long, done: () -> Boolean) = rule.waitUntil(timeout) {
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    @Test fun start() {
        try {
            rule.waitUntil(30_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            val script = System.getProperty("start.script").orEmpty()
            val steps = if (script.isBlank()) listOf("print") else File(script).readLines()
            steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
                println("> $step")
                val arg = step.substringAfter(' ', "").trim()
                when {
                    step.startsWith("tap ") -> {
                        val text = arg.substringBeforeLast(" #")
                        rule.waitForText(text)
                        rule.onAllNodesWithText(text)[(arg.substringAfterLast(" #", "1").toIntOrNull() ?: 1) - 1].performClick()
                    }
                    step.startsWith("type ") -> rule.typeInto(arg.substringBefore('=').trim(), arg.substringAfter('=').trim())
                    step == "back" -> pressBack()
                    step.startsWith("wait for ") -> { val text = step.removePrefix("wait for ").trim(); run(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
                    step.startsWith("wait ") -> { val end = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong(); run(arg.toDouble().toLong() * 1000 + 5_000) { System.currentTimeMillis() >= end } }
                    step == "print" -> { rule.waitForIdle(); println(rule.onRoot().printToString(Int.MAX_VALUE)) }
                    step.startsWith("screenshot ") -> {
                        rule.waitForIdle()
                        val view = rule.activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    else -> error("unknown step: $step")
                }
            }
        } finally {
            server?.stop()
        }
    }
}
