package com.solvovel.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import com.solvovel.app.ui.StaffModeState
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Support and moderation (SUP-*, STAFF-MODE, MOD-*) and the admin panel (ADM-*) against stubs/. */
@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun signOut() {
        rule.runOnUiThread { StaffModeState.set(rule.activity, "normal") }
        clearAppData(rule.activity)
    }

    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** The send icon is the last button beside the text field on the chat screens. */
    private fun tapSend() = rule.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()))
        .let { it[it.fetchSemanticsNodes().size - 1].performClick() }

    private fun client(name: String) = server.Client().apply {
        call("auth", JSONObject().put("username", name).put("password", "secret1").put("mode", "login"))
    }

    @Test fun userWritesToSupportAndSeesTheAnswer() {
        rule.signUp("sara")
        rule.runOnUiThread { vm().push(Route.Support) }
        rule.waitForText("Техподдержка")
        rule.typeInto("Хабарлама жазыңыз…", "My payment is not visible")
        tapSend()
        rule.waitForText("Өтінішіңіз қолдау қызметінде. Жауап осында келеді.")
        val helper = client("helper")
        val id = helper.call("support_inbox", query = "&status=open").getJSONArray("threads").getJSONObject(0).getInt("id")
        helper.call("support_reply", JSONObject().put("thread_id", id).put("text", "We see it now"))
        rule.waitForText("We see it now", 40_000)
    }

    @Test fun supportModeAnswersAndClosesARequest() {
        server.Client().apply { register("timur") }.call("support_send", JSONObject().put("text", "Where is my receipt"))
        rule.logIn("helper")
        rule.runOnUiThread { StaffModeState.set(rule.activity, "support") }
        // "#id timur" with the unread mark; the id depends on the threads other tests made.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.onAllNodesWithText(" timur  ●", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(" timur  ●", substring = true).performClick()
        rule.waitForText("@timur · open")
        rule.typeInto("Жауап…", "Sent to your mail")
        tapSend()
        rule.waitForText("Sent to your mail")
        rule.onNodeWithText("Жабу").performClick()
        rule.waitForText("Өтініштер")
        assertEquals("closed", client("timur").call("support_thread").getJSONObject("thread").getString("status"))
    }

    @Test fun aShortQuestionWaitsInTheAiTabWithItsReason() {
        server.Client().apply { register("asel") }.call("support_send", JSONObject().put("text", "hi"))
        rule.logIn("helper")
        rule.runOnUiThread { StaffModeState.set(rule.activity, "support") }
        rule.waitForText("ИИ қалдырған")
        rule.onNodeWithText("ИИ қалдырған").performClick()
        rule.waitForText("ИИ: Too short to be a question")
    }

    @Test fun staffActionsRefuseOtherUsers() {
        val plain = server.Client().apply { register("nurlan") }
        assertEquals("Only the support team can do this", plain.call("support_inbox").getString("error"))
        assertEquals("Only administrators can do this", client("helper").call("admin_mod_overview").getString("error"))
    }

    private fun adminMode() {
        rule.logIn("boss")
        rule.runOnUiThread { StaffModeState.set(rule.activity, "admin") }
        rule.waitForText("Барлық қолданушы")
    }

    private fun drawerOpen() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the panel's drawer with its menu icon (the top bar's first button), picks a section (scrolled to) once it is open, waits for it to close. */
    private fun section(name: String) {
        val menu = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().first { it.boundsInRoot.top in 0f..64f && it.boundsInRoot.left < 60f }
        rule.onNode(SemanticsMatcher("menu icon") { it.id == menu.id }).performClick()
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(50); drawerOpen() }
        rule.onNodeWithText(name).performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(50); !drawerOpen() }
    }

    @Test fun adminGrantsThirtyDaysAndTheUsersDashboardIsActive() {
        val dina = server.Client().apply { register("dina") }
        adminMode()
        section("Қолжетімділік")
        rule.waitForText("Табу")
        rule.typeInto("Іздеу", "dina")
        rule.onNodeWithText("Табу").performClick()
        rule.waitForText("@dina")
        rule.onNodeWithText("Grant access").performClick()
        rule.typeInto("Days", "30")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); dina.call("dashboard").getJSONObject("dashboard").getJSONObject("access").getBoolean("active") }
    }

    @Test fun moderationBansAUserAndTheBanRefusesTheirRequests() {
        val kair = server.Client().apply { register("kair") }
        adminMode()
        section("Модерация")
        rule.waitForText("Логин, аты, ID немесе IP")
        rule.typeInto("Логин, аты, ID немесе IP", "kair")
        rule.onNode(hasText("Іздеу") and hasAnySibling(hasSetTextAction())).performClick()
        rule.waitForText("@kair")
        rule.onNodeWithText("@kair").performClick()
        rule.waitForText("Бан…")
        rule.onNodeWithText("Бан…").performScrollTo().performClick()
        rule.waitForText("Мәңгі")
        rule.onNodeWithText("Мәңгі").performScrollTo().performClick()
        rule.onNode(hasText("Бан") and hasClickAction()).performClick()
        rule.waitForText("Done")
        assertEquals("Your account is blocked", kair.call("dashboard").getString("error"))
    }


    @Test fun adminAddsANewsBannerAndHidesIt() {
        adminMode()
        section("Жаңалықтар")
        rule.waitForText("Жаңасын қосу")
        rule.onNodeWithText("Жаңасын қосу").performClick()
        rule.typeInto("Тақырып (заголовок)", "Exam day")
        rule.onNodeWithText("Сақтау").performClick()
        val home = server.Client()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); home.call("content_list", query = "&kind=news").getJSONArray("items").length() == 1 }
        assertEquals("Exam day", home.call("content_list", query = "&kind=news").getJSONArray("items").getJSONObject(0).getString("title"))
        rule.waitForText("Өшіру")
        rule.onNodeWithText("Өшіру").performClick()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); home.call("content_list", query = "&kind=news").getJSONArray("items").length() == 0 }
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = StubServer("--admin", "boss:secret1", "--support", "helper:secret1").start()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
