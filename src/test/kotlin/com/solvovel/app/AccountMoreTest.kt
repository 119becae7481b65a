/*
 * Robolectric UI tests that drive the account screens against a StubServer started once for the
 * class with two admins and one driving-school login. Each test signs up or logs in through the
 * rule, moves through the side menu or edits the view model's stack directly, and waits for Kazakh
 * UI text. Several tests also check the result on the server through separate Client instances, or
 * set up data there first. App data is cleared after every test, while the server and its accounts
 * persist across tests.
 */
package com.solvovel.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import com.solvovel.app.ui.SideMenu
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Account screens (F-PLATES, F-PLATEGAME, F-LISTINGS, F-MYLISTINGS, F-SCHOOL) against stubs/. */
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class AccountMoreTest {
    @get:Rule val rule = PhoneComposeRule()

    /**
     * Runs after every test, so the next test does not inherit this one's app data.
     */
    @After fun signOut() = clearAppData(rule.activity)

    /**
     * A ViewModelProvider on the same activity returns the instance the screens use, so stack
     * edits here change the live UI.
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** Drags the keep slider's thumb across its track. */
    private fun slideToKeep() {
        // The slider is scrolled into view first, so the bounds read next are on screen.
        rule.onNodeWithText("Алу үшін сырғытыңыз · 100").performScrollTo()
        // The drag's horizontal span comes from the spin button's bounds, and its height from the
        // slider label's centre.
        val track = rule.onNode(hasText("Айналдыру · тегін") and hasClickAction()).fetchSemanticsNode().boundsInRoot
        val y = rule.onNodeWithText("Алу үшін сырғытыңыз · 100").fetchSemanticsNode().boundsInRoot.center.y
        // Starts 40 px inside the left edge and stops 4 px short of the right edge over 600 ms.
        rule.onRoot().performTouchInput { swipe(Offset(track.left + 40f, y), Offset(track.right - 4f, y), 600) }
    }

    private fun spin() {
        rule.onNode(hasText("Айналдыру · тегін") and hasClickAction()).performClick()
        // The wait text has a fixed remaining count, so each test calls this at most once, through
        // spinFromProfile.
        rule.waitForText("Бүгін тағы 99 рет айналдыруға болады")
    }

    private fun tap(text: String) {
        rule.waitForText(text)
        // performScrollTo fails when the node has no scrollable parent, so that failure is caught
        // and the click still happens.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Opening the menu by state on the UI thread avoids a swipe gesture; tap then waits for the
     * row.
     */
    private fun openMenuRow(row: String) { rule.runOnUiThread { SideMenu.open = true }; tap(row) }

    /** Signs in to the driving-school cabinet from My listings' prompt. */
    private fun schoolLogin(password: String) {
        rule.waitForText("Автомектеп логині")
        // Fields are found by their shown label. The login is always the school account the server
        // starts with.
        rule.onNode(hasSetTextAction() and hasText("Автомектеп логині")).performTextReplacement("avto")
        rule.onNode(hasSetTextAction() and hasText("Құпия сөз")).performTextReplacement(password)
        tap("Кіру")
    }

    /**
     * A wrong password shows an error, the right one shows the quota, one grant uses it up, and
     * the server confirms that the pupil has access. A second grant is then refused.
     */
    @Test fun schoolCabinetGrantsAccessOnlyFromItsQuota() {
        rule.signUp("deskuser")
        openMenuRow("Менің хабарландыруларым")
        tap("Кабинет")
        schoolLogin("wrong1")
        rule.waitForText("Логин немесе құпия сөз қате")
        schoolLogin("secret9")
        rule.waitForText("1 ай · қалды 1")
        rule.onNode(hasSetTextAction() and hasText("Оқушы логині")).performTextReplacement("pupil1")
        rule.onNode(hasSetTextAction() and hasText("Оқушы құпия сөзі")).performTextReplacement("secret1")
        tap("Доступ беру")
        rule.waitForText("Доступ берілді: pupil1 · 1 ай (жаңа аккаунт) · қалды: 0")
        // The pupil logs in through its own client with the login just granted.
        val pupil = server.Client().apply { login("pupil1") }
        assertTrue(pupil.call("dashboard").getJSONObject("dashboard").getJSONObject("access").getBoolean("active"))
        // Only the login changes; the password field keeps its earlier text.
        rule.onNode(hasSetTextAction() and hasText("Оқушы логині")).performTextReplacement("pupil2")
        tap("Доступ беру")
        rule.waitForText("Бұл мерзімге квота қалмады")
        tap("Шығу")
        rule.waitForText("Автомектеп логині")
    }

    /** Signs [user] up, enters the school's desk and opens a new listing's form. */
    private fun newListingForm(user: String) {
        rule.signUp(user)
        openMenuRow("Менің хабарландыруларым")
        tap("Кабинет")
        schoolLogin("secret9")
        tap("Менің хабарландыруларым")
        tap("Хабарландыру қосу")
    }

    @Test fun schoolListingIsWrittenShownInTheDirectoryHiddenAndDeleted() {
        newListingForm("deskuser2")
        rule.onNode(hasSetTextAction() and hasText("Тақырып")).performTextReplacement("Avto Pro")
        rule.onNode(hasSetTextAction() and hasText("Қала")).performTextReplacement("Almaty")
        // The first scrollable node is the form, scrolled until Save is reachable.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Сақтау"))
        tap("Сақтау")
        rule.waitForText("Жарияланған · 0 қаралым")
        // Clearing the stack returns to the root screen before the menu is used again.
        rule.runOnUiThread { vm().stack.clear() }
        openMenuRow("Автомектептер")
        tap("Almaty · 1")
        tap("Avto Pro")
        // Opening the listing from the directory counts one view, which the owner's list then
        // shows.
        rule.waitForText("1 қаралым")
        rule.runOnUiThread { vm().stack.clear() }
        openMenuRow("Менің хабарландыруларым")
        rule.waitForText("Жарияланған · 1 қаралым")
        // The row's clickable nodes are picked by index: 1 hides the listing and 2 deletes it.
        val buttons = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Avto Pro")))
        buttons[1].performClick()
        rule.waitForText("Жасырылған")
        // A freshly registered user gets an empty list, so the hidden listing is not served to
        // others.
        assertEquals(0, server.Client().apply { register("peek1") }.call("listings").getJSONArray("listings").length())
        buttons[2].performClick()
        tap("Жою")
        // Each poll advances the test clock by 50 ms, so clock-driven UI keeps moving until the
        // title disappears, for up to 20 s.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("Avto Pro") }
    }

    @Test fun listingWithoutATitleIsRefusedAndTheDirectoryStillOpens() {
        newListingForm("deskuser3")
        rule.onNode(hasSetTextAction() and hasText("Қала")).performTextReplacement("Taraz")
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Сақтау"))
        tap("Сақтау")
        // Saving without a title shows this message and creates nothing, so the directory opens
        // empty.
        rule.waitForText("Write a title")
        rule.runOnUiThread { vm().stack.clear() }
        openMenuRow("Автомектептер")
        rule.waitForText("Әзірге ештеңе жоқ")
    }

    /** Profile → My plates → the empty list's pointer to the plate game → a free spin. */
    private fun spinFromProfile() {
        rule.onAllNodesWithText("Профиль")[0].performClick()
        rule.waitForText("Менің нөмірлерім")
        rule.onNodeWithText("Менің нөмірлерім").performClick()
        // The empty list's message is itself clickable and leads to the plate game.
        rule.waitForText("Әзірге нөмір жоқ. «Нөмір ойынында» ұтып алыңыз!")
        rule.onNodeWithText("Әзірге нөмір жоқ. «Нөмір ойынында» ұтып алыңыз!").performClick()
        rule.waitForText("Айналдыру · тегін")
        spin()
    }

    @Test fun plateGameKeepsASpunPlateForCoinsAndPinsIt() {
        val boss = server.Client().apply { login("boss") }
        // The admin gives itself 150 coins; keeping costs 100, so 50 should remain.
        boss.call("admin_coins_set", JSONObject().put("user_id", boss.call("profile").getJSONObject("profile").getInt("id")).put("balance", 150))
        rule.logIn("boss")
        spinFromProfile()
        rule.waitForText("Нөмірді алғыңыз келе ме? 100 монета.")
        // A region outside 01–20 keeps the spin for another try.
        rule.onNode(hasSetTextAction() and hasText("01")).performTextReplacement("25")
        // Region 25 is outside 01–20, so the keep is refused and the spin stays.
        slideToKeep()
        rule.waitForText("Нөмірді алу үшін аймақ кодын жазыңыз (01–20).")
        // The field is found by "25" because the last replacement is now its text.
        rule.onNode(hasSetTextAction() and hasText("25")).performTextReplacement("7")
        slideToKeep()
        rule.waitForText("Нөмір сіздікі болды! Профильде бекітуге болады.")
        rule.waitForText("50")
        rule.onNode(hasText("Менің нөмірлерім") and hasClickAction()).performClick()
        rule.waitForText("Бекіту")
        rule.onNodeWithText("Бекіту").performClick()
        rule.waitForText("Бекітілген")
        val plates = boss.call("plate_list")
        val plate = plates.getJSONArray("plates").getJSONObject(0)
        // The typed "7" is stored as "07".
        assertEquals("07", plate.getString("region"))
        assertEquals(plate.getInt("id"), plates.getInt("pinned_id"))
        // The pinned plate stands on the profile instead of the "My plates" pill.
        rule.runOnUiThread { vm().stack.clear() }
        // After the stack is cleared, the profile shows the pinned plate's digits and letters.
        rule.waitForText(plate.getString("digits") + " " + plate.getString("letters"))
        assertTrue(rule.hasNoText("Менің нөмірлерім"))
    }

    @Test fun anotherUsersPlatesOpenFromTheirProfileWhichShowsThePinnedOne() {
        // Coins are an admin's only, so the owner is the second admin.
        val owner = server.Client().apply { login("chief") }
        val ownerId = owner.call("profile").getJSONObject("profile").getInt("id")
        // The owner gets exactly 100 coins, then spins and claims region 02 through the server
        // alone.
        owner.call("admin_coins_set", JSONObject().put("user_id", ownerId).put("balance", 100))
        owner.call("plate_spin", JSONObject().put("region", "02"))
        owner.call("plate_claim", JSONObject().put("region", "02"))
        val plate = owner.call("plate_list").getJSONArray("plates").getJSONObject(0)
        val text = plate.getString("digits") + " " + plate.getString("letters")
        rule.signUp("platefan")
        // The profile is pushed directly, so this test does not use the menu.
        rule.runOnUiThread { vm().push(Route.UserProfile(ownerId)) }
        tap("Нөмірлері")
        rule.waitForText("Нөмірлер")
        rule.waitForText(text)
        owner.call("plate_pin", JSONObject().put("plate_id", plate.getInt("id")))
        // Pushing the profile again after the server-side pin composes it anew, so it shows the
        // pinned plate, and the plates link is gone.
        rule.runOnUiThread { vm().stack.clear(); vm().push(Route.UserProfile(ownerId)) }
        rule.waitForText("@chief")
        rule.waitForText(text)
        assertTrue(rule.hasNoText("Нөмірлері"))
    }

    @Test fun accessFromAnAdminShowsThePremiumCardOnTheProfile() {
        // An admin creates a test account with full access, and the UI then logs in as that
        // account.
        server.Client().apply { login("boss") }
            .call("admin_test_create", JSONObject().put("username", "premium1").put("password", "secret1").put("full_access", true))
        rule.logIn("premium1")
        rule.onAllNodesWithText("Профиль")[0].performClick()
        rule.waitForText("Premium тариф")
    }

    @Test fun keepingAPlateWithoutCoinsIsRefused() {
        rule.signUp("nocoins")
        spinFromProfile()
        // A user without coins sees the price warning before trying, and the keep is refused after
        // the slide.
        rule.waitForText("Нөмірді алуға 100 монета керек.")
        slideToKeep()
        rule.waitForText("Алу үшін 100 монета керек.")
    }

    companion object {
        /**
         * Shared by every test in the class and set before the first one runs.
         */
        lateinit var server: StubServer

        /**
         * Registers the admins boss and chief and the school login avto with the passwords the
         * tests type.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer("--admin", "boss:secret1", "--admin", "chief:secret1", "--school", "avto:secret9:1=1").start() }

        /**
         * Stopped once, after all tests in the class.
         */
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
