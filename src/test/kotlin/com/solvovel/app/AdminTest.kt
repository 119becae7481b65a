/*
 * Exercises the admin panel under Robolectric. Each test sets up data through StubServer API
 * clients, enters admin mode as one of the configured admins, moves between sections through the
 * drawer, acts on Compose nodes, and polls the server until the change shows. The server starts
 * once per class with two admin accounts and one school account taken from its arguments, so boss
 * and chief never register. The until helper steps the main clock by 50 ms on each poll for up to
 * 20 s. The @After step puts staff mode back to normal before clearing app data.
 */
package com.solvovel.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.solvovel.app.data.objects
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import com.solvovel.app.ui.StaffModeState
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONArray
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

/** The admin panel's jobs (ADM-*) and moderation (MOD-*), through admin mode and its drawer. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() {
        // Staff mode is reset on the UI thread, so a test that ended in admin mode does not leave
        // admin mode for the next test.
        rule.runOnUiThread { StaffModeState.set(rule.activity, "normal") }
        clearAppData(rule.activity)
    }

    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Every call logs in again and returns a new session, so each user lookup opens a fresh
     * session for boss.
     */
    private fun client(name: String) = server.Client().apply {
        login(name)
    }

    /**
     * Searches admin_users through boss with name as the query and keeps only the exact username
     * match, since a search may return more than one user. If no user matches, first throws.
     */
    private fun user(name: String) = client("boss").call("admin_users", query = "&query=$name").getJSONArray("users").objects().first { it.getString("username") == name }

    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); check() }

    /**
     * Logs in, switches to admin mode on the UI thread, and waits for the overview label "Барлық
     * қолданушы" before any section is opened.
     */
    private fun adminMode(name: String = "boss") {
        rule.logIn(name)
        rule.runOnUiThread { StaffModeState.set(rule.activity, "admin") }
        rule.waitForText("Барлық қолданушы")
    }

    /**
     * The drawer counts as open while any node offers a Dismiss action; an empty result means it
     * is closed.
     */
    private fun drawerOpen() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the drawer with the top bar's menu icon, taps [name] (scrolled to) and waits for the drawer to close. */
    private fun section(name: String) {
        // The menu icon has no text to match, so it is taken to be the first clickable node whose
        // top lies within 0–64 px and whose left edge is under 60 px. It is then clicked by
        // matching its semantics id.
        val menu = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().first { it.boundsInRoot.top in 0f..64f && it.boundsInRoot.left < 60f }
        rule.onNode(SemanticsMatcher("menu icon") { it.id == menu.id }).performClick()
        until { drawerOpen() }
        // Drawer entries can lie below the visible area, so the entry is scrolled into view before
        // the tap.
        rule.onNodeWithText(name).performScrollTo().performClick()
        until { !drawerOpen() }
    }

    private fun search(login: String) {
        rule.typeInto("Логин немесе аты", login)
        rule.waitForText("@$login")
    }

    /**
     * The user is given 30 days of access through admin_op and then loses them in the UI. The
     * first Revoke opens a confirmation, and the last "Revoke" node is the dialog's button. The
     * test passes once the user's own dashboard reports that access is no longer active.
     */
    @Test fun sectionActionAsksToConfirmThenRevokesAccess() {
        server.Client().register("aigul")
        client("boss").call("admin_op", JSONObject().put("op", "grant_access").put("user_id", user("aigul").getInt("id")).put("value", "30"))
        adminMode()
        section("Қолжетімділік")
        rule.typeInto("Іздеу", "aigul")
        rule.onNodeWithText("Табу").performClick()
        rule.waitForText("Revoke")
        rule.onNodeWithText("Revoke").performClick()
        rule.onAllNodesWithText("Revoke").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        until { !client("aigul").call("dashboard").getJSONObject("dashboard").getJSONObject("access").getBoolean("active") }
    }

    /**
     * Reports question 1 as a regular user. Selection mode is entered, the first toggleable node
     * is checked and deleted, and the reporter's my_reports list must then become empty.
     */
    @Test fun checkedQuestionReportsAreDeleted() {
        val erlan = server.Client().apply { register("erlan") }
        erlan.call("report_content", JSONObject().put("target_type", "question").put("target_id", 1).put("reason", "Wrong answer"))
        adminMode()
        section("Шағымдар")
        rule.waitForText("#1 · Wrong answer")
        rule.onNodeWithText("Таңдау").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Өшіру").performClick()
        until { erlan.call("my_reports").getJSONArray("reports").length() == 0 }
    }

    @Test fun questionReportsAreResolvedWithAReplyOrRejectedAndMyReportsShowsIt() {
        val boss = client("boss")
        // Reads question 2's Kazakh text from the admin editor so that the My reports screen can
        // later be checked for it.
        val text = boss.call("admin_question", query = "&id=2").getJSONArray("fields").objects().first { it.getString("key") == "question_kz" }.getString("value")
        // boss files both reports. Question 2's report is resolved with a reply and question 3's
        // is rejected, and both then appear in boss's My reports list.
        listOf(2 to "Typo", 3 to "Old rule").forEach { (id, reason) ->
            boss.call("report_content", JSONObject().put("target_type", "question").put("target_id", id).put("reason", reason))
        }
        adminMode()
        section("Шағымдар")
        // Waiting for question 3's card ensures both cards have loaded before the first Resolve is
        // tapped.
        rule.waitForText("#3 · Old rule")
        rule.onAllNodesWithText("Resolve")[0].performClick()
        rule.typeInto("Reply", "Fixed the wording")
        rule.onNodeWithText("OK").performClick()
        rule.waitForText("Fixed the wording")
        // The second card is scrolled to the top, so its Reject is the last one; then the dialog's.
        val second = boss.call("my_reports").getJSONArray("reports").objects().first { it.getInt("target_id") == 3 }.getInt("id")
        // The lazy list is keyed by report id, so scrolling to that key brings question 3's card
        // to the top.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(second)
        repeat(2) { rule.onAllNodesWithText("Reject").let { it[it.fetchSemanticsNodes().size - 1].performClick() } }
        until { boss.call("my_reports").getJSONArray("reports").objects().any { it.getString("status") == "rejected" } }
        // Leaves admin mode and opens My reports, which should show the question text with a
        // resolved status and the reply, plus a rejected status.
        rule.runOnUiThread { StaffModeState.set(rule.activity, "normal"); vm().push(Route.MyReports) }
        rule.waitForText(text)
        rule.waitForText("Шешілді")
        rule.waitForText("Fixed the wording")
        rule.waitForText("Шешілмеді")
        // boss is shared across tests on a server that runs for the whole class, so its reports
        // are deleted here to keep later report lists clean.
        boss.call("admin_op", JSONObject().put("op", "delete_reports").put("ids", JSONArray(boss.call("my_reports").getJSONArray("reports").objects().map { it.getInt("id") })))
    }

    @Test fun questionEditorSavesAField() {
        // Takes the question id from the params of the first action on the first item in the
        // questions section, which should be the row that the first Edit opens.
        val id = client("boss").call("admin_panel", query = "&section=questions").getJSONArray("items").getJSONObject(0)
            .getJSONArray("actions").getJSONObject(0).getJSONObject("params").getInt("id")
        adminMode()
        section("Сұрақтар")
        rule.waitForText("Edit")
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.waitForText("Question (en)")
        rule.onNode(hasSetTextAction() and hasText("Question (en)")).performTextReplacement("Which sign forbids entry?")
        rule.onNodeWithText("Сақтау").performScrollTo().performClick()
        // Passes once any field of that question on the server holds the new English text.
        until { client("boss").call("admin_question", query = "&id=$id").getJSONArray("fields").objects().any { it.getString("value") == "Which sign forbids entry?" } }
    }

    @Test fun drawerPromoCodeMakesItsRedeemerAnAdmin() {
        adminMode()
        section("Промокодты жаңарту")
        // Matches a node whose text is exactly eight characters drawn from 0–9 and A–F, which is
        // how the promo code is recognised.
        val code = SemanticsMatcher("a promo code") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[0-9A-F]{8}").matches(it.text) } == true }
        until { rule.onAllNodes(code).fetchSemanticsNodes().isNotEmpty() }
        val text = rule.onAllNodes(code).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
        val madi = server.Client().apply { register("madi") }
        // A newly registered user redeems the code read from the screen, and the returned
        // dashboard must mark that user as an admin.
        assertTrue(madi.call("redeem_admin", JSONObject().put("code", text)).getJSONObject("dashboard").getBoolean("is_admin"))
    }

    @Test fun deactivatedAdminIsBackOnTheHomeTab() {
        // boss makes chief an admin. chief then enters admin mode and uses the drawer entry to
        // step down, which should land on the home tab and clear is_admin on the server.
        client("boss").call("admin_set_admin", JSONObject().put("user_id", user("chief").getInt("id")).put("is_admin", true))
        adminMode("chief")
        section("Әкімшіліктен бас тарту")
        rule.waitForText("Басты бет")
        assertTrue(!user("chief").getBoolean("is_admin"))
    }

    @Test fun staffSectionAddsAndRemovesASupportMember() {
        server.Client().register("aliya")
        fun staff() = client("boss").call("support_staff").getJSONArray("staff").objects().map { it.getString("username") }
        adminMode()
        section("Қызметкерлер")
        rule.typeInto("Логин", "aliya")
        rule.onNodeWithText("Қосу").performClick()
        rule.waitForText("@aliya")
        assertTrue("aliya" in staff())
        // The remove button is matched by being a sibling of the "@aliya" row, so buttons with the
        // same label on other rows are not matched.
        rule.onNode(hasText("Алу") and hasAnySibling(hasText("@aliya"))).performClick()
        until { "aliya" !in staff() }
    }

    @Test fun broadcastReachesAUsersNotifications() {
        val zhan = server.Client().apply { register("zhan") }
        adminMode()
        section("Қызметкерлер")
        rule.typeInto("Тақырып", "Exam rules")
        rule.typeInto("Мәтін", "New rules from May")
        rule.onNodeWithText("Жіберу").performClick()
        // The check mark confirms the send in the UI. The server is then polled until the user's
        // notifications include a broadcast with the same title.
        rule.waitForText("✓")
        until { zhan.call("notifications").getJSONArray("notifications").objects().any { it.getString("type") == "broadcast" && it.getString("title") == "Exam rules" } }
    }

    @Test fun overviewCountsTheUsers() {
        server.Client().register("olzhas")
        // The count is read after the registration, so it includes the new user, and the overview
        // must show that number beside the "Барлық қолданушы" label.
        val users = client("boss").call("admin_overview").getJSONObject("stats").getInt("users")
        adminMode()
        until { rule.onAllNodes(hasText("$users") and hasAnySibling(hasText("Барлық қолданушы"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun userDetailSetsPointsAndTheTick() {
        server.Client().apply { register("bota") }.call("dashboard")
        adminMode()
        section("Қолданушылар")
        search("bota")
        rule.onNodeWithText("@bota").performClick()
        rule.waitForText("Жаңа PP")
        // Registered and last seen within a minute, both read in the server's zone.
        val time = SemanticsMatcher("a time") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[-0-9]{10} [:0-9]{8}").matches(it.text) } == true }
        // The destructuring takes the first two matching nodes in tree order; fewer than two
        // throws. The space is replaced with T so that LocalDateTime.parse accepts the ISO form.
        val (created, seen) = rule.onAllNodes(time).fetchSemanticsNodes().map { LocalDateTime.parse(it.config[SemanticsProperties.Text][0].text.replace(' ', 'T')) }
        assertTrue(Duration.between(created, seen).abs().toMinutes() < 1)
        rule.typeInto("Жаңа PP", "250")
        rule.onNodeWithText("Қою").performClick()
        rule.onNodeWithText("Галочка беру").performClick()
        // Passes once the server holds exactly 250 points and the verified flag for this user.
        until { user("bota").let { it.getInt("points") == 250 && it.getBoolean("verified") } }
    }

    @Test fun testAccountIsCreatedLosesFullAccessAndIsDeleted() {
        fun accounts() = client("boss").call("admin_test_list").getJSONArray("accounts")
        adminMode()
        section("Тест аккаунттар")
        rule.onNodeWithText("Жасау").performClick()
        until { rule.onAllNodesWithText("Логин: test", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A new test account starts with full access. Toggling the last toggleable node turns it
        // off, and deleting the account must leave the list empty.
        assertTrue(accounts().getJSONObject(0).getBoolean("full_access"))
        rule.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        until { !accounts().getJSONObject(0).getBoolean("full_access") }
        rule.onNodeWithText("Жою").performClick()
        until { accounts().length() == 0 }
    }

    @Test fun coinsSetAnAdminsBalance() {
        adminMode()
        section("Монеталар")
        rule.waitForText("@boss")
        // boss is the first admin, so the first row.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("75")
        rule.onAllNodesWithText("Қою")[0].performClick()
        until { client("boss").call("admin_coins").getJSONArray("admins").objects().any { it.getString("username") == "boss" && it.getInt("balance") == 75 } }
    }

    @Test fun calibrationSavesTheNextDay() {
        // Reads the fixed calibration day as the server stores it.
        fun day() = client("boss").call("admin_calibration").getInt("fixed_day")
        val before = day()
        adminMode()
        section("Калибровка")
        rule.waitForText("Калибровкада")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Сақтау").performClick()
        // One "+" then save moves the day forward by one, wrapping through the modulus: for
        // example 5 becomes 6, and 28 becomes 0.
        until { day() == (before + 1) % 29 }
    }

    @Test fun listingIsHiddenThenDeleted() {
        val school = server.Client().apply { register("avtoowner") }
        // Logs in to the school account given in the server arguments so that the listing belongs
        // to that school.
        school.call("school_login", JSONObject().put("username", "avto").put("password", "secret1"))
        school.call("school_listing_save", JSONObject().put("title", "Category B course"))
        fun listings() = client("boss").call("admin_listings").getJSONArray("listings")
        fun schools() = client("boss").call("admin_schools").getJSONArray("schools").toString()
        val before = schools()
        adminMode()
        section("Хабарландырулар")
        rule.waitForText("Category B course")
        rule.onNodeWithText("Жасыру").performClick()
        until { listings().getJSONObject(0).getString("status") == "hidden" }
        rule.onNodeWithText("Өшіру").performClick()
        until { listings().length() == 0 }
        // Hiding and then deleting the listing must leave the schools list's JSON exactly as it
        // was before.
        assertEquals(before, schools())
    }

    @Test fun routeUsersScreenFindsOnlyTheSearchedUser() {
        server.Client().register("kamila")
        adminMode()
        section("Іздеу")
        search("kamila")
        // After the search only the searched user is listed, so boss's row must be absent.
        assertTrue(rule.hasNoText("@boss"))
    }

    @Test fun routePointsScreenSavesTheTypedPoints() {
        server.Client().register("dias")
        adminMode()
        section("PP")
        search("dias")
        rule.onNodeWithText("@dias").performClick()
        rule.onNode(hasSetTextAction() and hasText("PP")).performTextReplacement("40")
        rule.onNodeWithText("Сақтау").performClick()
        until { user("dias").getInt("points") == 40 }
    }

    @Test fun routeVerifyScreenTicksAUser() {
        server.Client().register("saule")
        adminMode()
        section("Галочка")
        search("saule")
        rule.onAllNodes(isToggleable())[0].performClick()
        until { user("saule").getBoolean("verified") }
    }

    @Test fun routeGrantMakesAnAdminAndTheAdminListRevokes() {
        server.Client().register("timur")
        adminMode()
        section("Әкімші беру")
        search("timur")
        rule.onNodeWithText("Беру").performClick()
        until { user("timur").getBoolean("is_admin") }
        // Admin mode is set again and its overview is awaited before the admin list section is
        // opened.
        rule.runOnUiThread { StaffModeState.set(rule.activity, "admin") }
        rule.waitForText("Барлық қолданушы")
        section("Әкімшілер")
        rule.waitForText("@timur · admin")
        val row = rule.onNodeWithText("@timur · admin").fetchSemanticsNode().boundsInRoot
        // Picks the Revoke button whose bounds overlap the row vertically. For example, a row
        // spanning 200–248 matches a button spanning 210–238, but not one spanning 250–290.
        val revoke = rule.onAllNodesWithText("Алу").fetchSemanticsNodes().first { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
        rule.onNode(SemanticsMatcher("Revoke in timur's row") { it.id == revoke.id }).performClick()
        until { !user("timur").getBoolean("is_admin") }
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

    /** Admin mode → Moderation → the card of [login], found by the search. */
    private fun moderatorCard(login: String) {
        // Opens the Moderation section and searches for the login. The search button is matched as
        // a sibling of a text field, so other nodes with the same label, such as the drawer entry,
        // are not matched.
        adminMode()
        section("Модерация")
        rule.typeInto("Логин, аты, ID немесе IP", login)
        rule.onNode(hasText("Іздеу") and hasAnySibling(hasSetTextAction())).performClick()
        rule.waitForText("@$login")
        rule.onNodeWithText("@$login").performClick()
    }

    @Test fun moderatorCardCountsAndListsAUsersPostsAndTheWipeRemovesThem() {
        val sanzhar = server.Client().apply { register("sanzhar") }
        listOf("First road note", "Second road note").forEach { sanzhar.call("create_post", JSONObject().put("body", it).put("images", JSONArray())) }
        moderatorCard("sanzhar")
        // Right after the two posts are created the card shows "2 / 0 / 0"; after the wipe it must
        // show "0 / 0 / 0", and the server must list no posts for the user.
        rule.waitForText("2 / 0 / 0")
        rule.waitForText("Second road note")
        rule.onNodeWithText("Барлық жазғанын өшіру").performScrollTo().performClick()
        // The last "Өшіру" node is the confirmation dialog's button, not the one on the card.
        rule.onAllNodesWithText("Өшіру").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        rule.waitForText("0 / 0 / 0")
        assertEquals(0, sanzhar.call("user_posts", query = "&user_id=${user("sanzhar").getInt("id")}").getJSONArray("posts").length())
    }

    @Test fun moderationBansAUserAndTheBanRefusesTheirRequests() {
        val kair = server.Client().apply { register("kair") }
        moderatorCard("kair")
        rule.waitForText("Бан…")
        rule.onNodeWithText("Бан…").performScrollTo().performClick()
        rule.waitForText("Мәңгі")
        rule.onNodeWithText("Мәңгі").performScrollTo().performClick()
        // The ban is confirmed through a clickable node labelled "Бан". Afterwards the server must
        // refuse the banned user's dashboard request with the blocked-account error.
        rule.onNode(hasText("Бан") and hasClickAction()).performClick()
        rule.waitForText("Done")
        assertEquals("Your account is blocked", kair.call("dashboard").getString("error"))
    }

    @Test fun aUserSignsInOnThePhoneWhereABannedUserWasJustRefused() {
        listOf("banned1", "after1").forEach { server.Client().register(it) }
        // Toggles the block on banned1 through the admin API. It is undone at the end because the
        // server is shared by the whole class.
        fun ban(on: Boolean) = client("boss").call("admin_user_block", JSONObject().put("user_id", user("banned1").getInt("id")).put("blocked", on))
        ban(true)
        rule.waitForText("Кіру")
        rule.typeInto("Логин", "banned1")
        rule.typeInto("Құпия сөз", "secret1")
        // Index 1 selects the second "Кіру" node, which is treated as the sign-in button.
        rule.onAllNodesWithText("Кіру")[1].performClick()
        rule.waitForText("Your account is blocked")
        // The refused login stays in its field, so it is replaced and sign-in is tried again on
        // the same phone, which must reach the home tab.
        rule.onNode(hasSetTextAction() and hasText("banned1")).performTextReplacement("after1")
        rule.onAllNodesWithText("Кіру")[1].performClick()
        rule.waitForText("Басты бет")
        ban(false) // else moderation cards list a "Бан" of the same IP beside their own
    }

    @Test fun adminAddsANewsBannerAndHidesIt() {
        adminMode()
        section("Жаңалықтар")
        rule.waitForText("Жаңасын қосу")
        rule.onNodeWithText("Жаңасын қосу").performClick()
        rule.typeInto("Тақырып (заголовок)", "Exam day")
        rule.onNodeWithText("Сақтау").performClick()
        // An anonymous client checks the public news list: it must hold exactly one item with the
        // new title, and none after the banner is deleted.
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
            // Each "--admin" argument creates an admin login:password account, and "--school"
            // creates the school login and password that the listing test uses.
            server = StubServer("--admin", "boss:secret1", "--admin", "chief:secret1", "--school", "avto:secret1:3").start()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
