/*
 * Drives the support feature end to end: each test works the app through PhoneComposeRule while a
 * second client, server.Client, plays the other side against one stub server shared by the class.
 * The user side signs up or logs in through the screens. The helper account answers through the
 * support actions or, in support staff mode, through the screens. Each test ends with staff mode
 * back to normal and the session and settings preferences cleared, so the next test starts signed
 * out.
 */
package com.solvovel.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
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

/** Support (SUP-*, STAFF-MODE) and the staff actions' refusals against stubs/; the admin panel and moderation are in AdminTest. */
@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() {
        // Staff mode is set from the UI thread, so resetting it there too keeps the next test from
        // opening in support mode.
        rule.runOnUiThread { StaffModeState.set(rule.activity, "normal") }
        clearAppData(rule.activity)
    }

    /**
     * The activity's AppViewModel, used to push a route directly instead of tapping through the
     * menus.
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** The send icon is the last button beside the text field on the chat screens. */
    private fun tapSend() = rule.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()))
        .let { it[it.fetchSemanticsNodes().size - 1].performClick() }

    /**
     * Each client keeps its own cookie, so it acts as a separate phone; the default password
     * secret1 matches the helper account given to the server.
     */
    private fun client(name: String) = server.Client().apply {
        login(name)
    }

    @Test fun userWritesToSupportAndSeesTheAnswer() {
        rule.signUp("sara")
        rule.runOnUiThread { vm().push(Route.Support) }
        rule.waitForText("Техподдержка")
        rule.typeInto("Хабарлама жазыңыз…", "My payment is not visible")
        tapSend()
        rule.waitForText("Өтінішіңіз қолдау қызметінде. Жауап осында келеді.")
        val helper = client("helper")
        // The query is appended to the URL as is, so it must begin with "&".
        val id = helper.call("support_inbox", query = "&status=open").getJSONArray("threads").getJSONObject(0).getInt("id")
        helper.call("support_reply", JSONObject().put("thread_id", id).put("text", "We see it now"))
        // The longer timeout leaves time for the app's polling to fetch the reply while
        // waitForText moves the screen clock 50 ms per check.
        rule.waitForText("We see it now", 40_000)
    }

    @Test fun supportModeAnswersAndClosesARequest() {
        // The thread must exist before the helper signs in, so that support mode lists it on its
        // first load.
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
        // The closed status is read back through timur's own session, which confirms that the
        // server stored it, not just the screen.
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
        // The helper account only has support rights, so an admin action must still be refused.
        assertEquals("Only administrators can do this", client("helper").call("admin_mod_overview").getString("error"))
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() {
            // start blocks until the server prints its address, then sets pdd.server so the app in
            // every test talks to this one server.
            server = StubServer("--support", "helper:secret1").start()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
