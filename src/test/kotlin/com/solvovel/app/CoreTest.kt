/*
 * Covers launch, sign-in, the language switch and the shell's navigation under Robolectric,
 * against one StubServer shared by the class. Tests use PhoneComposeRule's helpers to sign up or
 * log in. They reach into the activity's AppViewModel for steps the UI does not expose directly:
 * logout, push, changeHideAngime and chatBadge. The app's data is cleared after each test.
 */
package com.solvovel.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, sign-in and the shell (CORE-LAUNCH, CORE-AUTH, CORE-SHELL) against stubs/. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() = clearAppData(rule.activity)

    /**
     * The activity parameter defaults to the rule's activity, so the view model can also be taken
     * from another activity.
     */
    private fun vm(activity: ComponentActivity = rule.activity) = ViewModelProvider(activity)[AppViewModel::class.java]

    @Test fun registerLogOutAndLogInAgain() {
        rule.signUp("alma")
        rule.runOnUiThread { vm().logout() }
        rule.logIn("alma")
        assertTrue(rule.hasNoText("Жаңарту қажет"))
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        server.Client().register("bota")
        rule.waitForText("Кіру")
        rule.typeInto("Логин", "bota")
        rule.typeInto("Құпия сөз", "not-it-1")
        // The label occurs on more than one node; index 1 is the one tapped as the submit button.
        rule.onAllNodesWithText("Кіру")[1].performClick()
        rule.waitForText("Wrong username or password")
        assertTrue(rule.hasNoText("Басты бет"))
    }

    @Test fun shortUsernameKeepsTheButtonDisabled() {
        rule.waitForText("Кіру")
        // Surrounding spaces do not make a two-letter name long enough to enable the button.
        rule.typeInto("Логин", " ab ")
        rule.typeInto("Құпия сөз", "secret1")
        rule.onAllNodesWithText("Кіру")[1].assertIsNotEnabled()
    }

    @Test fun languageSwitchCyclesKzRuEn() {
        rule.waitForText("KZ")
        // Each tap on the current language label moves to the next: KZ, then RU, then EN, then
        // back to KZ, and the button text changes with it.
        rule.onNodeWithText("KZ").performClick()
        rule.waitForText("Войти")
        rule.onNodeWithText("RU").performClick()
        rule.waitForText("Log in")
        rule.onNodeWithText("EN").performClick()
        rule.waitForText("Кіру")
    }

    @Test fun tabsSwitchAndBackPopsThenReturnsHome() {
        rule.signUp("dana")
        rule.waitForText("Өткізу")
        rule.onNodeWithText("Өткізу").performClick()
        rule.onNodeWithText("Чаттар").performClick()
        rule.waitForText("Логин арқылы іздеу")
        rule.runOnUiThread { vm().push(Route.History) }
        rule.waitForText("Тест тарихы")
        // The first back pops the pushed history route; the second leaves the chats tab for home.
        pressBack()
        rule.waitForText("Логин арқылы іздеу")
        pressBack()
        rule.waitForText("Сәлем, dana!")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("@dana")
        rule.onNodeWithText("angime").performClick()
        // waitUntil is used directly with a mainClock advance, because hasNoText alone does not
        // move time.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("@dana") }
        // Hiding the entry from the view model also returns the shell to home and removes its
        // label.
        rule.runOnUiThread { vm().changeHideAngime(true) }
        rule.waitForText("Сәлем, dana!")
        assertTrue(rule.hasNoText("angime"))
    }

    @Test fun chatsBadgeShowsTheServersCount() {
        rule.signUp("erlan")
        val me = server.Client().apply { login("erlan") }
        val friend = server.Client().apply { register("farida") }
        val myId = me.call("dashboard").getJSONObject("dashboard").getJSONObject("user").getInt("id")
        repeat(3) { friend.call("send_message", JSONObject().put("user_id", myId).put("body", "salem $it")) }
        // The bar item clears its icon's semantics, so the badge is read from the state it draws.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); vm().chatBadge == 3 }
        rule.onNodeWithText("Чаттар").performClick()
        // Opening the tab must clear both the view model's badge and the server's chats count.
        rule.waitUntil(20_000) { vm().chatBadge == 0 && me.call("badge_counts").getInt("chats") == 0 }
    }

    @Test fun rejectedSessionSignsOut() {
        rule.signUp("gulnar")
        // After the restart the app's session is rejected, and the app drops back to the login
        // screen.
        server.restart()
        rule.waitForText("Кіру")
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer().start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
