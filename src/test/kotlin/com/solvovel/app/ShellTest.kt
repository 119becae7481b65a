/*
 * Covers the app shell on a fixed 400 by 860 dp screen: home and its tour, progress, profile,
 * settings, side menu, plate price, admin mode, post links and push messages. The side menu and
 * staff mode are held in global objects, SideMenu and StaffModeState, so their values would carry
 * into the next test. @After resets them on the UI thread before clearing app data. The class
 * server is started with an admin account and a promo code, which the admin and promo tests use.
 * DeleteAccountTest runs separately at Robolectric's default screen size, with its own server.
 */
package com.solvovel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.PostLinks
import com.solvovel.app.ui.SideMenu
import com.solvovel.app.ui.StaffModeState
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, tour, Progress, Profile, leaderboard, side menu, settings and push (issue 3). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellTest {
    @get:Rule val rule = PhoneComposeRule()

    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @After fun signOut() {
        // Global state is reset on the UI thread, since these values are read by the composition.
        rule.runOnUiThread { StaffModeState.set(rule.activity, "normal"); SideMenu.open = false; SideMenu.plate = false }
        clearAppData(rule.activity)
    }

    private fun tap(text: String) {
        rule.waitForText(text)
        // Scrolls the first match into view where it sits in a scrolling parent; runCatching
        // swallows the failure where it does not, and the click still happens.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Opens the side menu by setting its global flag instead of tapping a button, then taps the
     * row.
     */
    private fun openMenuRow(row: String) { rule.runOnUiThread { SideMenu.open = true }; tap(row) }

    @Test fun homeTourWalksTheBlocksOnceAndRatingOpensTheLeaderboard() {
        // An extra account is registered first, so the leaderboard has an entry to open.
        server.Client().register("leader1")
        rule.signUp("homer")
        rule.waitForText("Сәлем, homer!")
        // The tour starts at step 1 of 7 on a new user's first home screen.
        rule.waitForText("1/7")
        tap("Келесі")
        rule.waitForText("2/7")
        tap("Өткізу")
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("2/7") }
        // A new user's rating reads 0 PP; tapping it opens the leaderboard.
        tap("0 PP")
        rule.waitForText("leader1")
        tap("leader1")
        rule.waitForText("@leader1")
        // Done once per user: back home after a new start, no tour.
        rule.runOnUiThread { vm().selectTab(1); vm().selectTab(0) }
        // Three seconds of clock time give a tour the chance to appear before asserting there is
        // none.
        rule.mainClock.advanceTimeBy(3_000)
        assertTrue(rule.hasNoText("1/7"))
    }

    @Test fun progressShowsStatsAndClearsAfterConfirm() {
        rule.signUp("prog")
        // Skips the tour first, so it does not cover the tabs.
        tap("Өткізу")
        tap("Прогресс")
        rule.waitForText("Орташа балл")
        tap("Прогресті тазалау")
        rule.waitForText("Тест нәтижелері мен қателер өшіріледі. Жалғастырасыз ба?")
        tap("Тазалау")
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("Тазалау") }
        tap("Рейтинг")
        rule.waitForText("prog")
    }

    @Test fun profileShowsTheServersProfileAndItsRows() {
        rule.signUp("prof")
        tap("Профиль")
        rule.waitForText("@prof")
        // Scrolls the profile list to its second item, where the empty posts text appears.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        rule.waitForText("Әзірге пост жоқ")
        // A newly signed-up user shows no admin label.
        assertTrue(rule.hasNoText("Әкімші"))
        tap("Сақталғандар")
        rule.waitForText("Сақталғандар", timeout = 5_000)
        rule.onNodeWithText("Профиль").performClick()
        tap("Аккаунттан шығу")
        rule.waitForText("Кіру")
    }

    @Test fun settingsChangeLanguageThemeAndSwitches() {
        rule.signUp("sett")
        openMenuRow("Баптаулар")
        tap("Қара")
        tap("Рейтингті жасыру")
        tap("Русский")
        rule.waitForText("Настройки")
        // Theme and the leaderboard switch are read from the ViewModel after the language switch
        // relabels the screen.
        assertEquals("dark", vm().theme)
        assertTrue(vm().hideLeaderboard)
    }

    @Test fun hidingMyRatingTakesMeOffTheLeaderboard() {
        rule.signUp("hider")
        openMenuRow("Баптаулар")
        tap("Менің рейтингімді жасыру")
        val me = server.Client().apply { login("hider") }
        // The switch is saved in the background, so the server is polled until it reports the
        // rating hidden.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(50); me.call("hide_rating").getBoolean("hidden") }
        // With the rating hidden, the leaderboard reply carries no entry for the user.
        assertTrue(me.call("leaderboard").isNull("me"))
    }

    @Test fun promoCodeMakesTheUserAdmin() {
        rule.signUp("promo")
        openMenuRow("Баптаулар")
        rule.onNode(hasSetTextAction()).performTextInput("wrong1")
        tap("Қолдану")
        rule.waitForText("This code is not valid")
        // Waits for the error to leave the screen before the second try, so the next message seen
        // is fresh.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("This code is not valid") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("PROMO7")
        tap("Қолдану")
        rule.waitForText("Код қабылданды")
        tap("Профиль")
        rule.waitForText("Әкімші")
    }

    @Test fun notificationPrefsAreSavedOnTheServer() {
        rule.signUp("notif")
        openMenuRow("Баптаулар")
        tap("Хабарламалар")
        tap("Лайктар")
        val me = server.Client().apply { login("notif") }
        // Polls until the likes preference reads false on the server, then checks that duels
        // stayed on.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(50); !me.call("notification_prefs").getJSONObject("prefs").getBoolean("likes") }
        assertTrue(me.call("notification_prefs").getJSONObject("prefs").getBoolean("duels"))
    }

    @Test fun platePriceIsCountedByTheServer() {
        rule.signUp("plate")
        openMenuRow("Нөмір бағасы")
        val fields = rule.onAllNodes(hasSetTextAction())
        // Two digits alone fail the client check, which asks for three digits and three letters.
        fields[0].performTextInput("77")
        tap("Тексеру")
        rule.waitForText("3 цифр және 3 латын әрпін жазыңыз")
        // performTextInput appends, so the first field now holds three digits.
        fields[0].performTextInput("7")
        fields[1].performTextInput("aaa")
        tap("Тексеру")
        // The price and its breakdown shown here come back from the server.
        rule.waitForText("275 240 ₸")
        rule.waitForText("70 × 3932 ₸")
        tap("Бас тарту")
        // Cancel closes the plate screen, read through the global SideMenu.plate flag.
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(50); !SideMenu.plate }
    }

    @Test fun adminModeButtonSwitchesTheWholeApp() {
        // Logs in as the admin account the server was started with.
        rule.logIn("boss")
        openMenuRow("Әкімші режиміне өту")
        rule.waitForText("Шолу")
        // In admin mode the normal home tab is gone from the whole screen.
        assertTrue(rule.hasNoText("Басты бет"))
    }

    @Test fun postLinkOfAMissingPostSaysSo() {
        rule.signUp("links")
        // Calls the global post link handler directly with an id the server has no post for.
        rule.runOnUiThread { PostLinks.open?.invoke(999) }
        rule.waitForText("This post was deleted")
    }

    @Test fun pushMessageShowsATrayNotification() {
        rule.waitForText("Кіру")
        // The start asks for the permission that tray notifications need.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList())
        // Robolectric builds the push service directly, and the message is made by hand from a
        // Bundle.
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Salem")
            putString("gcm.notification.body", "New test")
        }))
        val manager = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification was posted, and that one must use the
        // general channel.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("general", shown.channelId)
        assertEquals("Salem", shown.extras.getCharSequence("android.title").toString())
        // The general channel must exist after the message was shown.
        assertFalse(manager.getNotificationChannel("general") == null)
    }

    companion object {
        lateinit var server: StubServer

        /**
         * The flags add the admin account used by the admin-mode test and the promo code used by
         * the promo test.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer("--admin", "boss:secret1", "--promo-code", "PROMO7").start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}

/** Delete account, at Robolectric's default screen: at ShellTest's size its dialog never goes idle. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {
    @get:Rule val rule = PhoneComposeRule()

    /**
     * Closes the global menu flag this test opens, then clears the app.
     */
    @After fun signOut() { rule.runOnUiThread { SideMenu.open = false }; clearAppData(rule.activity) }

    @Test fun deleteAccountNeedsTheRightPassword() {
        rule.signUp("gone")
        rule.runOnUiThread { SideMenu.open = true }
        rule.waitForText("Баптаулар")
        rule.onNodeWithText("Баптаулар").performScrollTo().performClick()
        rule.waitForText("Аккаунтты жою")
        rule.onNodeWithText("Аккаунтты жою").performScrollTo().performClick()
        // The password field is matched only inside the dialog, so other text fields on screen
        // cannot be picked.
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput("nope12")
        rule.onNodeWithText("Жою").performClick()
        // A wrong password shows an error and leaves the dialog open for a second try.
        rule.waitForText("Құпия сөз қате")
        // The field is cleared first, because performTextInput would append to the wrong password.
        field.performTextClearance()
        field.performTextInput("secret1")
        rule.onNodeWithText("Жою").performClick()
        rule.waitForText("Кіру")
        // A fresh login with the deleted name must fail, proving the server removed the account.
        val again = server.Client().login("gone")
        assertEquals("Wrong username or password", again.getString("error"))
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer().start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
