package com.solvovel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (./start, see README), not a test: MainActivity under Robolectric, on a phone-sized
 * screen, against the stub server, carrying out the steps of the script file named by the
 * start.script setting, one a line: `tap TEXT` (or `tap TEXT #N`, the Nth of several), `tap at X Y`,
 * `hold TEXT [SECONDS]`, `swipe up|down|left|right [on TEXT]`, `type LABEL = VALUE`, `back`,
 * `wait SECONDS`, `wait for TEXT`, `print`, `screenshot FILE.png`. Without a script it waits for
 * the first screen and prints it. A permission the app asks for is granted, as by a tap on Allow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class StartApp {
    private val server = if (System.getProperty("pdd.server").isNullOrBlank()) StubServer().start() else null

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Answers every permission request the app has open, as a person who taps Allow. */
    private fun allow() = rule.runOnUiThread { while (answerPermissionRequest(rule.activity, allow = true).isNotEmpty()) {} }

    /** Lets the app run, its screen clock and its main thread's clock moving together, until [done]. */
    private fun run(timeout: Long, done: () -> Boolean) = rule.waitUntil(timeout) {
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        allow()
        done()
    }

    /** Lets the app run for [seconds] of the wall clock. */
    private fun pass(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        run((seconds * 1000).toLong() + 5_000) { System.currentTimeMillis() >= end }
    }

    /**
     * The node that shows [arg] or carries it as its description (`TEXT #N`: the Nth), waited for,
     * looked for in the scrolling lists, and scrolled into view.
     */
    private fun node(arg: String, matcher: SemanticsMatcher = arg.substringBeforeLast(" #").let { hasText(it) or hasContentDescription(it) }): SemanticsNodeInteraction {
        val n = arg.substringAfterLast(" #", "1").toIntOrNull() ?: 1
        var tries = 0
        try {
            run(30_000) {
                if (++tries % 20 == 0) rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
                    .forEach { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) } }
                rule.onAllNodes(matcher).fetchSemanticsNodes().size >= n
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no \"$arg\" on the screen:\n" + shown(), e)
        }
        val node = rule.onAllNodes(matcher)[n - 1]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        return node
    }

    /** Every window's semantics tree (bounds in the window), each under where it sits on the screen. */
    private fun shown() = rule.onAllNodes(isRoot()).let { roots ->
        roots.fetchSemanticsNodes().mapIndexed { i, root -> "window at ${root.positionOnScreen}:\n" + roots[i].printToString(Int.MAX_VALUE) }.joinToString("\n")
    }

    /** The top window, where a finger lands. */
    private fun screen() = rule.onAllNodes(isRoot()).onLast()

    @Test fun start() {
        try {
            rule.waitUntil(30_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            val script = System.getProperty("start.script").orEmpty()
            val steps = if (script.isBlank()) listOf("print") else File(script).readLines()
            steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
                println("> $step")
                val arg = step.substringAfter(' ', "").trim()
                val at = Regex("tap at (-?[\\d.]+) (-?[\\d.]+)").matchEntire(step)
                when {
                    at != null -> screen().let { top ->
                        val spot = Offset(at.groupValues[1].toFloat(), at.groupValues[2].toFloat()) - top.fetchSemanticsNode().positionOnScreen
                        top.performTouchInput { click(spot) }
                    }
                    step.startsWith("tap ") -> node(arg).performClick()
                    step.startsWith("hold ") -> {
                        val seconds = arg.substringAfterLast(' ', "").toDoubleOrNull()
                        val node = node(if (seconds == null) arg else arg.substringBeforeLast(' '))
                        if (seconds == null) node.performTouchInput { longClick() }
                        else { node.performTouchInput { down(center) }; pass(seconds); node.performTouchInput { up() } }
                    }
                    step.startsWith("swipe ") -> {
                        val on = arg.substringAfter(" on ", "")
                        val way = mapOf("up" to Offset(0f, -1f), "down" to Offset(0f, 1f), "left" to Offset(-1f, 0f), "right" to Offset(1f, 0f))[arg.substringBefore(' ')]
                            ?: error("unknown step: $step")
                        (if (on.isEmpty()) screen() else node(on)).performTouchInput {
                            val half = Offset(width * way.x, height * way.y) / 4f
                            swipe(center - half, center + half)
                        }
                    }
                    step.startsWith("type ") -> { val label = arg.substringBefore('=').trim(); node(label, hasSetTextAction() and hasText(label)).performTextReplacement(arg.substringAfter('=').trim()) }
                    step == "back" -> pressBack()
                    step.startsWith("wait for ") -> { val text = step.removePrefix("wait for ").trim(); run(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
                    step.startsWith("wait ") -> pass(arg.toDouble())
                    step == "print" -> { rule.waitForIdle(); println(shown()) }
                    step.startsWith("screenshot ") -> {
                        rule.waitForIdle()
                        val decor = rule.activity.window.decorView
                        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                        @Suppress("UNCHECKED_CAST") // every window, the app's first, each where it sits on the screen
                        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
                        rule.runOnUiThread {
                            val canvas = Canvas(bitmap)
                            windows.filter { it.isShown }.forEach { view ->
                                val xy = IntArray(2).also(view::getLocationOnScreen)
                                canvas.save(); canvas.translate(xy[0].toFloat(), xy[1].toFloat()); view.draw(canvas); canvas.restore()
                            }
                        }
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    else -> error("unknown step: $step")
                }
                allow()
            }
        } finally {
            server?.stop()
        }
    }
}
