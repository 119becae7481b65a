package com.solvovel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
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
import org.robolectric.shadows.ShadowView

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
@Config(qualifiers = "w360dp-h780dp", shadows = [Microphone::class])
class StartApp {
    // Windows draw as on a phone (each frame lays out what changed, dialogs' fields too), not only when screenshot draws them.
    init { ShadowView.setUseRealDrawTraversals(true) }

    private val server = if (System.getProperty("pdd.server").isNullOrBlank()) StubServer().start() else null

    @get:Rule val rule = PhoneComposeRule()

    /** Answers every permission request the app has open, as a person who taps Allow. */
    private fun allow() = rule.runOnUiThread { while (answerPermissionRequest(rule.activity, allow = true).isNotEmpty()) {} }

    /** The wall clock, the screen clock and the main thread's clock when the app first ran. */
    private val origin by lazy { Triple(System.nanoTime() / 1_000_000, rule.mainClock.currentTime, SystemClock.uptimeMillis()) }

    /**
     * Lets the app run until [done], its screen clock and its main thread's clock each brought up
     * to the time that really passed (and the screen clock moved by nothing else meanwhile, as
     * each wait for idle would), so that two phones on one server keep one time.
     */
    private fun run(timeout: Long, done: () -> Boolean) = try {
        rule.mainClock.autoAdvance = false
        rule.waitUntil(timeout) {
            val passed = System.nanoTime() / 1_000_000 - origin.first
            (origin.second + passed - rule.mainClock.currentTime).let { if (it > 0) rule.mainClock.advanceTimeBy(it, ignoreFrameDuration = true) }
            (origin.third + passed - SystemClock.uptimeMillis()).let { if (it > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it)) }
            allow()
            done()
        }
    } finally {
        rule.mainClock.autoAdvance = true
    }

    /** Lets the app run for [seconds] of the wall clock. */
    private fun pass(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        run((seconds * 1000).toLong() + 5_000) { System.currentTimeMillis() >= end }
    }

    /**
     * The node that shows [arg] or carries it as its description (`TEXT #N`: the Nth), in the topmost
     * window that shows it, waited for, looked for in the scrolling lists, and scrolled into view.
     */
    private fun node(arg: String, matcher: SemanticsMatcher = arg.substringBeforeLast(" #").let { hasText(it) or hasContentDescription(it) }): SemanticsNodeInteraction {
        val n = arg.substringAfterLast(" #", "1").toIntOrNull() ?: 1
        var tries = 0
        // Up and down lists only (a row that scrolls by itself, the home's top ten, has no end to
        // scroll to); scrolling runs on frames of its own, as the screen clock moves by itself.
        val list = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        try {
            run(30_000) {
                if (++tries % 20 == 0) try { rule.mainClock.autoAdvance = true; rule.onAllNodes(list).fetchSemanticsNodes().indices
                    .forEach { runCatching { rule.onAllNodes(list)[it].performScrollToNode(matcher) } } } finally { rule.mainClock.autoAdvance = false }
                inTop(matcher).size >= n
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no \"$arg\" on the screen:\n" + shown(), e)
        }
        val node = rule.onAllNodes(matcher)[inTop(matcher)[n - 1]]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        return node
    }

    /** Which of the nodes [matcher] finds lie in the topmost window that holds any (a dialog over the screen, say). */
    private fun inTop(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().map { it.root }.let { roots -> roots.indices.filter { roots[it] == roots.last() } }

    /** Every window's semantics tree (bounds in the window), each under where it sits on the screen. */
    private fun shown() = rule.onAllNodes(isRoot()).let { roots ->
        roots.fetchSemanticsNodes().mapIndexed { i, root -> "window at ${root.positionOnScreen}:\n" + roots[i].printToString(Int.MAX_VALUE) }.joinToString("\n")
    }

    /** What a shell [command] prints (trimmed), with PDD_SERVER naming the server: the mail's code, say. */
    private fun output(command: String) = ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.INHERIT)
        .apply { environment()["PDD_SERVER"] = System.getProperty("pdd.server") }.start().inputStream.bufferedReader().readText().trim()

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
                        // Half the screen across its middle, or from the node's middle as far as the screen is wide (or high).
                        val size = screen().fetchSemanticsNode().size
                        val across = Offset(size.width * way.x, size.height * way.y)
                        (if (on.isEmpty()) screen() else node(on)).performTouchInput {
                            if (on.isEmpty()) swipe(center - across / 4f, center + across / 4f) else swipe(center, center + across)
                        }
                    }
                    step.startsWith("type ") -> {
                        val label = arg.substringBefore('=').trim()
                        val value = arg.substringAfter('=').trim().let { if (it.startsWith("$(") && it.endsWith(")")) output(it.substring(2, it.length - 1)) else it }
                        node(label, hasSetTextAction() and hasText(label)).performTextReplacement(value)
                    }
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
