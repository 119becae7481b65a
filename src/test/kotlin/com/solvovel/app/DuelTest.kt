/*
 * Runs duels end to end, with the app as one player and a StubServer client as the other, on a 400
 * by 1000 dp screen. Server-side moves go through post: invites, accepts, answers, leaves and
 * signals. duel_state reads the room back to check outcomes, while the app side is driven through
 * the UI and the view model's stack. A single admin client, made in the companion object, creates
 * paid accounts for the tests that need them. Every waitFor poll advances Compose's clock and the
 * main looper together.
 */
package com.solvovel.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Duels (DUEL-*, BOT-DUEL) against stubs/: the app is one player, a StubServer.Client the other. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DuelTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() = clearAppData(rule.activity)

    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    // Both clocks move: the screens' (mainClock) and the main looper's, on which the voice polls.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // Each poll moves both clocks by 50 ms; without the looper step, the voice polling would
        // never run.
        rule.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition()
    }

    /**
     * Matches text as a substring, for labels that carry a name or a count.
     */
    private fun waitForPart(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun StubServer.Client.id() = call("dashboard").getJSONObject("dashboard").getJSONObject("user").getInt("id")

    /**
     * Builds the JSON body from the pairs in order; a repeated key keeps its last value, because
     * JSONObject.put overwrites.
     */
    private fun StubServer.Client.post(action: String, vararg pairs: Pair<String, Any>) =
        call(action, JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } })

    /** A player; a paid one is made by the admin (test account with full access), as nothing else opens access. */
    private fun player(name: String, paid: Boolean = false) = server.Client().apply {
        // Paid accounts are created by the admin with full access and then logged in; others
        // simply register.
        if (paid) {
            admin.post("admin_test_create", "username" to name, "password" to "secret1", "full_access" to true)
            login(name)
        } else register(name)
    }

    private fun befriend(a: StubServer.Client, b: StubServer.Client) {
        // Both sides send friend_request to each other, unlike the request-and-respond pair in
        // ChatsTest.
        a.post("friend_request", "user_id" to b.id())
        b.post("friend_request", "user_id" to a.id())
    }

    /**
     * With full set, the state also includes the room's questions, which firstQuestion reads.
     */
    private fun state(c: StubServer.Client, room: Int, full: Boolean = false) =
        c.call("duel_state", query = "&room_id=$room" + if (full) "&full=1" else "")

    private fun firstQuestion(c: StubServer.Client, room: Int) =
        state(c, room, full = true).getJSONArray("questions").getJSONObject(0).getString("question_kz")

    private fun acceptBanner(host: String) {
        // The banner text and its buttons come from the host's invite reaching the signed-in app.
        rule.waitForText("⚔ $host вызывает вас на дуэль!")
        rule.onNodeWithText("⚔ Принять").performClick()
    }

    @Test fun invitedFriendAcceptsAndBothPlayToOneResult() {
        val host = player("alma", paid = true)
        val guest = player("bota", paid = true)
        befriend(host, guest)
        rule.logIn("alma")
        rule.runOnUiThread { vm().push(Route.DuelHome) }
        rule.waitForText("bota")
        rule.onNodeWithText("Шақыру").performClick()
        waitForPart("Жауап күтілуде")
        // The invite is awaited on the guest's side, since the app sends it in the background.
        waitFor { guest.call("duel_invites").getJSONArray("invites").length() == 1 }
        val room = guest.call("duel_invites").getJSONArray("invites").getJSONObject(0).getInt("room_id")
        // Accepting returns the room's questions in order, and the test uses them to know what the
        // app will show.
        val questions = guest.post("duel_accept", "room_id" to room).getJSONArray("questions")
        // The host's watcher opens the duel once the friend has accepted.
        for (i in 0 until questions.length()) {
            val q = questions.getJSONObject(i)
            rule.waitForText(q.getString("question_kz"))
            // The app always taps the first answer, and the guest answers with the second answer's
            // position.
            rule.onNodeWithText(q.getJSONArray("answers").getJSONObject(0).getString("answer_kz")).performClick()
            guest.post("duel_answer", "room_id" to room, "q_index" to i, "position" to q.getJSONArray("answers").getJSONObject(1).getInt("position"))
            val next = if (i == questions.length() - 1) "Аяқтау" else "Келесі"
            rule.waitForText(next)
            // The button may sit below the visible area, hence the scroll before the click.
            rule.onNodeWithText(next).performScrollTo().performClick()
        }
        val end = state(guest, room)
        // Counts the picks marked correct.
        val score = { picks: JSONObject -> picks.keys().asSequence().count { picks.getJSONObject(it).getBoolean("correct") } }
        assertEquals("finished", end.getString("status"))
        // The guest's theirs holds the app's picks, so the app's score comes first. For example, 3
        // correct for the app and 1 for the guest reads 3 : 1.
        rule.waitForText("${score(end.getJSONObject("theirs"))} : ${score(end.getJSONObject("mine"))}")
    }

    @Test fun bannerDeclinesTellsWhyAStaleInviteFailsThenAcceptsAndLeavingPopsOnce() {
        val host = player("chingis", paid = true)
        val guest = player("dana", paid = true)
        befriend(host, guest)
        rule.logIn("dana")
        val first = host.post("duel_invite", "user_id" to guest.id()).getInt("room_id")
        rule.waitForText("⚔ chingis вызывает вас на дуэль!")
        rule.onNodeWithText("Отклонить").performClick()
        // Declining from the banner sets the room's status to declined on the server.
        waitFor { state(host, first).getString("status") == "declined" }
        val stale = host.post("duel_invite", "user_id" to guest.id()).getInt("room_id")
        rule.waitForText("⚔ chingis вызывает вас на дуэль!")
        // The host gives up while the banner still shows the invite.
        host.post("duel_leave", "room_id" to stale)
        rule.onNodeWithText("⚔ Принять").performClick()
        // The server's refusal text is shown when the app accepts an invite the host already left.
        rule.waitForText("This invite is no longer open")
        val room = host.post("duel_invite", "user_id" to guest.id()).getInt("room_id")
        acceptBanner("chingis")
        rule.waitForText(firstQuestion(host, room))
        pressBack()
        rule.waitForText("Тесттен шығу керек пе?")
        rule.onNodeWithText("Шығу").performClick()
        // Leaving after confirming ends the room as finished, with left_by set to the guest's id.
        waitFor { state(host, room).let { it.getString("status") == "finished" && it.optInt("left_by") == guest.id() } }
        // Nothing is left on the stack, so leaving popped the duel exactly once.
        assertTrue(vm().stack.isEmpty())
    }

    @Test fun acceptWithoutSubscriptionOpensThePaywall() {
        val host = player("erlan", paid = true)
        val guest = player("farida")
        befriend(host, guest)
        rule.logIn("farida")
        host.post("duel_invite", "user_id" to guest.id())
        acceptBanner("erlan")
        rule.waitForText("«Тест вдвоем» тек жазылыммен ашық.")
        // The paywall ends up on top of the navigation stack.
        assertEquals(Route.Paywall, vm().stack.lastOrNull())
    }

    @Test fun inviteWithoutSubscriptionIsRefused() {
        val guest = player("olzhas", paid = true)
        befriend(player("nurlan"), guest)
        rule.logIn("nurlan")
        rule.runOnUiThread { vm().push(Route.DuelHome) }
        rule.waitForText("olzhas")
        rule.onNodeWithText("Шақыру").performClick()
        rule.waitForText("Test together is open with a subscription")
        // The refusal happens before any invite reaches the guest.
        assertEquals(0, guest.call("duel_invites").getJSONArray("invites").length())
    }

    @Test fun inviteCancelAndTimeoutLeaveTheRoom() {
        val host = player("lazzat", paid = true)
        val guest = player("marat")
        befriend(host, guest)
        rule.logIn("lazzat")
        rule.runOnUiThread { vm().push(Route.DuelHome) }
        rule.waitForText("marat")
        rule.onNodeWithText("Шақыру").performClick()
        waitFor { guest.call("duel_invites").getJSONArray("invites").length() == 1 }
        rule.onNodeWithText("Бас тарту").performClick()
        waitFor { guest.call("duel_invites").getJSONArray("invites").length() == 0 }
        rule.onNodeWithText("Шақыру").performClick()
        waitFor { guest.call("duel_invites").getJSONArray("invites").length() == 1 }
        val room = guest.call("duel_invites").getJSONArray("invites").getJSONObject(0).getInt("room_id")
        // The host waits as long as the guest's banner does, then leaves the room.
        rule.waitForText("Қолжетімді ойыншылар")
        // The room is cancelled only after the wait, and accepting it afterwards gets the same
        // error as a stale invite.
        waitFor { state(host, room).getString("status") == "cancelled" }
        assertEquals("This invite is no longer open", guest.post("duel_accept", "room_id" to room).getString("error"))
    }

    @Test fun randomOpponentCancelsThenMatchesAndOffersFriendship() {
        player("gani", paid = true)
        val other = player("halima", paid = true)
        rule.logIn("gani")
        rule.runOnUiThread { vm().push(Route.DuelHome) }
        rule.waitForText("Кездейсоқ қарсылас")
        rule.onNodeWithText("Кездейсоқ қарсылас").performClick()
        rule.waitForText("Қарсылас ізделуде… Тоқтату үшін басыңыз")
        Thread.sleep(1_000) // the search's room is made before it is stopped
        rule.onNodeWithText("Кездейсоқ қарсылас").performClick()
        rule.waitForText("Кез келген ойыншымен бірге тест")
        Thread.sleep(1_000) // the search's room is left from a detached scope
        // The cancelled search is gone, so the other player waits in a room of her own.
        val own = other.post("duel_random")
        // Waiting means no room from the app was left open to join.
        assertEquals("waiting", own.getString("status"))
        other.post("duel_leave", "room_id" to own.getInt("room_id"))
        rule.onNodeWithText("Кездейсоқ қарсылас").performClick()
        rule.waitForText("Қарсылас ізделуде… Тоқтату үшін басыңыз")
        Thread.sleep(1_000) // the app's search reaches the server in the background
        val joined = other.post("duel_random")
        // Active means this request joined the room opened by the app's second search.
        assertEquals("active", joined.getString("status"))
        val room = joined.getInt("room_id")
        rule.waitForText(joined.getJSONArray("questions").getJSONObject(0).getString("question_kz"))
        other.post("duel_leave", "room_id" to room)
        // The opponent's leave is shown in the app, which then offers a friend request to that
        // player.
        rule.waitForText("Қарсылас тесттен шықты")
        rule.onNodeWithText("Қосу").performClick()
        rule.waitForText("Сұраныс жіберілді")
        // The request reaches the other player's contacts under the app user's name.
        assertEquals("gani", other.call("contacts").getJSONArray("requests").getJSONObject(0).getString("username"))
    }

    @Test fun botDuelPlaysTheBotQuiz() {
        val me = player("ilyas")
        val all = me.call("bot_quiz", query = "&count=100").getJSONArray("questions")
        rule.logIn("ilyas")
        rule.runOnUiThread { vm().push(Route.DuelHome) }
        rule.waitForText("Ботпен ойнау")
        rule.onNodeWithText("Ботпен ойнау").performClick()
        // The counter caps at ten: with 25 bot questions it reads 1 / 10, and with 7 it reads 1 /
        // 7.
        rule.waitForText("1 / ${minOf(10, all.length())}")
        val answers = (0 until all.length()).flatMap { i -> all.getJSONObject(i).getJSONArray("answers").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("answer_kz") } } }
        // Which question shows first is not known, so the first answer text found on screen is
        // tapped.
        rule.onNodeWithText(answers.first { !rule.hasNoText(it) }).performClick()
        rule.waitForText("Келесі")
        rule.onNodeWithText("Келесі").performScrollTo().performClick()
        rule.waitForText("2 / ${minOf(10, all.length())}")
    }

    @Test fun voiceConnectsThroughTheOtherPlayersSignals() {
        // Granted up front so the duel's voice starts without a permission prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = player("jan", paid = true)
        val guest = player("kamila", paid = true)
        befriend(host, guest)
        rule.logIn("kamila")
        val room = host.post("duel_invite", "user_id" to guest.id()).getInt("room_id")
        acceptBanner("jan")
        rule.waitForText("Дауыс қосылуда…")
        host.post("duel_signal", "room_id" to room, "kind" to "offer", "payload" to JSONObject().put("sdp", "v=0\r\n").toString())
        waitForPart("Дауыс қосулы")
        val kinds = host.call("duel_signals", query = "&room_id=$room&after=0").getJSONArray("signals")
            .let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("kind") } }
        // The app answered the host's offer and never sent an offer of its own.
        assertTrue("answer" in kinds && "offer" !in kinds)
        host.post("duel_signal", "room_id" to room, "kind" to "mute", "payload" to JSONObject().put("muted", true).toString())
        // A mute signal from the host is shown as a notice naming the host.
        waitForPart("jan микрофонды өшірді")
    }

    companion object {
        lateinit var server: StubServer
        lateinit var admin: StubServer.Client

        @BeforeClass @JvmStatic fun startServer() {
            // The admin account is logged in once and reused by player() to create paid accounts
            // in every test.
            server = StubServer("--admin", "boss:secret1").start()
            admin = server.Client().apply {
                login("boss")
            }
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
