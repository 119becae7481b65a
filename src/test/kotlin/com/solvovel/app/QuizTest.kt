/*
 * Drives the quiz screens against one shared stub server and checks results both on screen and
 * through a second client logged in as the same user. takeTest answers a fixed pattern over the
 * seed's first ten questions: right, right, wrong, then a jump to question 10, answered wrong.
 * That pattern makes the score, mistakes and history predictable: 2 / 10 with two mistakes,
 * questions 3 and 10. Routes are pushed straight on the AppViewModel on the UI thread. Waits
 * advance the paused main clock in 50 ms steps. The video checks walk the View tree for a media3
 * PlayerView to read which file it loaded.
 */
package com.solvovel.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The quiz, mistakes, categories, history and review, question reports and the paywall (issue 4). */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() = clearAppData(rule.activity)

    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Pushes the route on the UI thread, since it changes ViewModel state the screens read.
     */
    private fun open(route: Route) = rule.runOnUiThread { vm().push(route) }

    /** Taps [text] in a scrolling screen (the small screen here hides the lower part). */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Taps without scrolling, for buttons already in view such as the result card's.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Leaves the result card (the next route must not meet the old screen). */
    private fun backToDashboard() {
        click("Кабинетке қайту")
        // Polls until the button is gone, so the next route opened does not meet the result
        // screen.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("Кабинетке қайту") }
    }

    /** Taps the numbered dot of the last question (the dots row scrolls sideways). */
    private fun lastDot() {
        // Index 9 is the tenth dot; scrolling first is needed because only nodes laid out in view
        // can be clicked.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        tap("10")
    }

    /** The same account as a second client, to read what the server keeps. */
    private fun asUser(name: String) = server.Client().apply {
        // Logs in again on each use, so every call gives a fresh client for that user.
        login(name)
    }

    // Seed questions 1-3 and 10 (the practice test takes the seed's first ten, in order).
    private val right1 = "Кіруге тыйым салынған"
    private val right2 = "60 км/сағ"
    private val wrong3 = "Сол жақтан жақындап келе жатқан көлік құралдарына"
    private val wrong10 = "Дыбыс белгісін беру"

    /** Answers questions 1-3 (two right), jumps to the last one, answers it wrong and finishes. */
    private fun takeTest() {
        // restart = true drops any saved run, so the test begins at 1 / 10 with nothing answered.
        open(Route.Test(restart = true))
        rule.waitForText("1 / 10")
        tap(right1); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        rule.waitForText("2 / 10"); tap(right2); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        rule.waitForText("3 / 10"); tap(wrong3); rule.waitForText("Қате жауап")
        // The jump leaves questions 4 to 9 unanswered, so only the two right answers count.
        lastDot(); rule.waitForText("10 / 10"); tap(wrong10); rule.waitForText("Қате жауап")
        tap("Аяқтау")
    }

    @Test fun testFinishesWithScoreAndLandsInHistory() {
        rule.signUp("asel")
        takeTest()
        // With two right of ten the result is a fail, shown with the 2 / 10 score.
        rule.waitForText("Әлі де дайындалу қажет")
        rule.waitForText("2 / 10")
        click("Кабинетке қайту")
        // attempts reaching 1 shows the finished run was stored and the dashboard reloaded.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); vm().dashboard?.stats?.attempts == 1 }
        open(Route.History)
        rule.waitForText("2 / 10")
        rule.waitForText("Өтпеді")
    }

    @Test fun testResumesWhereItWasLeft() {
        rule.signUp("berik")
        open(Route.Test(restart = true))
        rule.waitForText("1 / 10")
        tap(right1); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        rule.waitForText("2 / 10")
        rule.runOnUiThread { vm().pop() }
        // Without restart the route resumes at the saved position, question 2.
        open(Route.Test())
        rule.waitForText("2 / 10")
        // A new test starts again from the first question, with nothing answered.
        rule.runOnUiThread { vm().pop() }
        open(Route.Test(restart = true))
        rule.waitForText("1 / 10")
        assertTrue(rule.hasNoText("Дұрыс жауап"))
    }

    @Test fun realTestStaysLockedAfterAPendingPayment() {
        rule.signUp("dias")
        open(Route.Paywall)
        rule.waitForText("Құпиялық саясаты")
        tap("Құпиялық саясаты")
        // The policy link is checked through the intent Robolectric records, not by opening it.
        assertEquals("https://pddtest.example/privacy.php", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onAllNodesWithText("Подписаться")[0].performScrollTo().performClick()
        rule.waitForText("4400 4301 2345 6789")
        rule.typeInto("Kaspi аударушының аты (мысалы: Азамат Б.)", "A")
        // With a single letter typed as the sender's name, the send button stays disabled.
        rule.onNodeWithText("Төледім, тексеруге жіберу").performScrollTo().assertIsNotEnabled()
        rule.typeInto("Kaspi аударушының аты (мысалы: Азамат Б.)", "zamat B.")
        // The same field now holds the full name, and the button becomes enabled.
        rule.onNodeWithText("Төледім, тексеруге жіберу").assertIsEnabled().performClick()
        rule.waitForText("Төлеміңіз тексерілуде")
        val access = vm().dashboard!!.access
        // The pending request holds the weekly plan and its amount, while access stays inactive.
        assertEquals("week" to 1990, access.pendingPlan to access.pendingAmount)
        assertFalse(access.active)
        rule.runOnUiThread { vm().pop() }
        // Without active access the real test shows a notice and an empty question list.
        open(Route.Test(real = true, restart = true))
        rule.waitForText("The real test opens with full access")
        rule.waitForText("Сұрақтар табылмады")
    }

    @Test fun rightAnswerTakesAQuestionOutOfTheMistakes() {
        rule.signUp("gaukhar")
        takeTest()
        rule.waitForText("Кабинетке қайту")
        backToDashboard()
        open(Route.Mistakes)
        // The two mistakes from takeTest, questions 3 and 10, make a round of two.
        rule.waitForText("1 / 2")
        tap("Оң жақтан жақындап келе жатқан көлік құралдарына"); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        rule.waitForText("2 / 2")
        tap("Жылдамдықты азайту ғана"); rule.waitForText("Қате жауап"); tap("Аяқтау")
        rule.waitForText("Қателер қайталанды")
        val left = asUser("gaukhar").call("mistakes").getJSONArray("questions")
        // Only question 10, answered wrong again, is left; the right answer took question 3 out.
        assertEquals(listOf(10), List(left.length()) { left.getJSONObject(it).getInt("question_id") })
    }

    @Test fun categoryReelSavesAndStartsTheCategoryQuiz() {
        rule.signUp("ernar")
        open(Route.Categories)
        rule.waitForText("6 санат")
        // A left swipe on a category saves it, which the saved filter's count of 1 confirms.
        rule.onNodeWithText("Жол белгілері").performTouchInput { swipeLeft() }
        rule.waitForText("Сақталғандар · 1")
        click("Сақталғандар · 1")
        rule.waitForText("1 санат")
        tap("Жол белгілері")
        // The saved category holds four questions, and the first is the same as test question 1.
        rule.waitForText("1 / 4")
        tap(right1); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        // Question 9 has an explanation video, which the stub serves.
        rule.waitForText("2 / 4"); tap("Жол беріңіз"); rule.waitForText("Қате жауап"); tap("Келесі")
        rule.waitForText("3 / 4"); tap("Міндетті түрде тоқтап, жол беру"); rule.waitForText("Дұрыс жауап"); tap("Келесі")
        rule.waitForText("4 / 4"); tap("Ескерту белгілері"); rule.waitForText("Дұрыс жауап"); tap("Аяқтау")
        rule.waitForText("Жаттығу аяқталды")
        // Three right answers of four give the 3 / 4 result.
        rule.waitForText("3 / 4")
    }

    @Test fun historyDeletesTheSelectedResultAndOpensAReview() {
        rule.signUp("farkhat")
        takeTest(); rule.waitForText("Кабинетке қайту"); backToDashboard()
        takeTest(); rule.waitForText("Кабинетке қайту"); backToDashboard()
        open(Route.History)
        // Two runs of takeTest leave two history rows with the same score.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.onAllNodesWithText("2 / 10").fetchSemanticsNodes().size == 2 }
        // Selection mode, then the first row, then delete: only the selected result must go.
        rule.onNodeWithContentDescription("Таңдау").performClick()
        rule.onAllNodesWithText("2 / 10")[0].performClick()
        rule.onNodeWithContentDescription("Өшіру").performClick()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.onAllNodesWithText("2 / 10").fetchSemanticsNodes().size == 1 }
        // The server must keep one result, not lose both.
        assertEquals(1, asUser("farkhat").call("quiz_history").getJSONArray("results").length())
        // The row opens its review: the picked answers, read-only.
        rule.onAllNodesWithText("2 / 10")[0].performClick()
        rule.waitForText("Нәтижені талдау")
        rule.waitForText("Дұрыс жауап")
        // Questions 9 and 10 both have an explanation video; the view shows the question's own.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(8); tap("9")
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); videoUri() != null }
        val video9 = videoUri()
        lastDot(); rule.waitForText("Қате жауап")
        // The player must switch to a file other than question 9's, proving each question loads
        // its own video.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); videoUri().let { it != null && it != video9 } }
    }

    /** The file that the screen's video view plays. */
    private fun videoUri(): String? {
        // Depth-first search for the first PlayerView in the View tree; it is an Android View, so
        // the Compose semantics tree cannot reach it.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // Returns null until a player with a media item exists, which the waits above poll on.
        return find(rule.activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    @Test fun questionIsReportedWithAReason() {
        rule.signUp("zhanna")
        open(Route.Test(restart = true))
        rule.waitForText("1 / 10")
        rule.onNodeWithContentDescription("Сұрақ туралы хабарлау").performClick()
        rule.typeInto("Не дұрыс емес?", "The picture is missing")
        click("Жіберу")
        // A failed report would enable the flag again.
        Thread.sleep(1_000)
        // The sleep covers the real-time network call, and the clock advance lets the screen
        // recompose with its result.
        rule.mainClock.advanceTimeBy(500)
        // The report button stays disabled after a report that went through.
        rule.onNodeWithContentDescription("Сұрақ туралы хабарлау").assertIsNotEnabled()
        // A report for a question id the server does not have is refused with an error.
        val bad = asUser("zhanna").call("report_content", JSONObject().put("target_type", "question").put("target_id", 999).put("reason", ""))
        assertEquals("This question is gone", bad.getString("error"))
    }

    @Test fun passwordChangeAndClearProgressOnTheServer() {
        val me = server.Client().apply { register("kanat") }
        // optString returns the error text, or an empty string when the reply has no error, so a
        // successful change reads as empty.
        fun change(old: String, new: String, again: String = new) = me.call("change_password",
            JSONObject().put("old_password", old).put("new_password", new).put("new_password2", again)).optString("error")
        // The five cases in order: wrong old password, too short, same as the old one, mismatched
        // repeat, and a valid change.
        assertEquals(listOf("wrong_password", "password_length", "password_same", "password_mismatch", ""),
            listOf(change("nope-12", "secret2"), change("secret1", "abc"), change("secret1", "secret1"),
                change("secret1", "secret2", "secret3"), change("secret1", "secret2")))
        // One restarted run with one answer, then a finish, gives the server progress to clear.
        me.call("quiz", query = "&restart=1")
        me.call("answer", JSONObject().put("question_id", 1).put("position", 2).put("index", 0).put("mode", "quiz"))
        me.call("finish", JSONObject().put("answers", JSONArray()))
        val cleared = me.call("clear_progress", JSONObject()).getJSONObject("dashboard")
        // Attempts, mistakes and history must all read zero after clear_progress.
        assertEquals(listOf(0, 0, 0), listOf(cleared.getJSONObject("stats").getInt("attempts"), cleared.getInt("mistake_count"),
            me.call("quiz_history").getJSONArray("results").length()))
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer().start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
