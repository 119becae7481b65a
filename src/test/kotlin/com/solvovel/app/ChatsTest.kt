/*
 * Drives the chat screens end to end under Robolectric. Each test signs a user up in the app and
 * makes other accounts as StubServer clients. Those clients send friend requests, messages, room
 * posts or call signals. The test then taps through the UI and checks the result twice: on screen,
 * and by querying the server as the other party. One server is started for the whole class, and
 * signOut clears the app's data after each test, so accounts made earlier stay on the server and
 * every test uses fresh names. All waiting goes through waitFor, which advances the clocks and, on
 * timeout, fails with a dump of the whole semantics tree.
 */
package com.solvovel.app

import android.Manifest
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.CallManager
import com.solvovel.app.ui.Route
import java.time.Duration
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
import org.robolectric.shadows.ShadowMediaPlayer

/** Chats, conversations, voice notes, rooms, news, the AI chat and calls (D-*) against stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class ChatsTest {
    @get:Rule val rule = PhoneComposeRule()

    /**
     * Runs after every test so the next one starts with a cleared app; the server itself is only
     * started and stopped in the companion object.
     */
    @After fun signOut() = clearAppData(rule.activity)

    /**
     * ViewModelProvider keyed on the activity returns the instance the screens already hold, so
     * calls made through it act on the live UI state.
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** Set by the tests that need the main looper's clock too (the view model's delays). */
    private var looper = false

    /** Waits while the clocks run: Compose's, and the main looper's when [looper] is set. */
    private fun waitFor(what: String, condition: () -> Boolean) = try {
        // Each poll moves Compose's clock 50 ms and, with looper set, runs 50 ms worth of
        // main-looper tasks before testing the condition, so timed work advances without the test
        // thread sleeping. Any Throwable, including waitUntil's timeout, is rethrown as an
        // AssertionError that names what was awaited and carries the printed tree of every root,
        // with the original as its cause.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); if (looper) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    } catch (e: Throwable) { throw AssertionError("waited for $what:\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e) }

    /**
     * Matching is by substring, so a name also matches inside a longer label such as one with an @
     * prefix.
     */
    private fun see(text: String) = waitFor(text) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the account's numeric id from its dashboard; each use is a fresh server round trip.
     */
    private fun StubServer.Client.id() = call("dashboard").getJSONObject("dashboard").getJSONObject("user").getInt("id")

    /** Signs [name] up in the app; returns the same account as a second client. */
    private fun signUp(name: String): StubServer.Client {
        // Afterwards two sessions exist for one account: the app's and the returned client's. The
        // client lets a test read server state as the signed-up user.
        rule.signUp(name)
        return server.Client().apply { login(name) }
    }

    private fun friends(a: StubServer.Client, b: StubServer.Client) {
        // Friendship is made entirely through the server: a sends the request and b accepts it by
        // id.
        a.call("friend_request", JSONObject().put("user_id", b.id()))
        b.call("respond_friend", JSONObject().put("user_id", a.id()).put("accept", true))
    }

    /**
     * Returns a's view of its messages with b; the tests read index 1 as the message sent second.
     */
    private fun conversation(a: StubServer.Client, b: StubServer.Client) = a.call("conversation", query = "&user_id=${b.id()}").getJSONArray("messages")

    /**
     * Taps the shell's tab by its label, so it needs a signed-in screen.
     */
    private fun openChats() { rule.onNodeWithText("Чаттар").performClick() }

    /** The send button: the tappable node furthest to the bottom right on these screens. */
    private fun sendButton() = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .maxBy { it.boundsInRoot.bottom + it.boundsInRoot.right }.id.let { id -> rule.onNode(SemanticsMatcher("send") { it.id == id }) }

    /** Scrolls the list to [text] once it is there. */
    private fun scrollTo(text: String) = waitFor(text) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    @Test fun findAddAndAcceptFriends() {
        val me = signUp("aidar")
        val bota = server.Client().apply { register("bota") }
        // A third account sends the app user a friend request before the chats screen is opened.
        server.Client().apply { register("cyrus") }.call("friend_request", JSONObject().put("user_id", me.id()))
        openChats()
        see("cyrus")
        rule.onNodeWithText("Қабылдау").performClick()
        // Acceptance is checked on the server: the app user's contacts then hold exactly one
        // friend.
        waitFor("cyrus as a friend") { me.call("contacts").getJSONArray("friends").length() == 1 }
        scrollTo("@cyrus")
        // The search uses a prefix of the login, and the full name is then awaited in the results.
        rule.typeInto("Логин арқылы іздеу", "bot")
        see("bota")
        rule.onNodeWithText("Қосу").performClick()
        // The add button's request shows up as one pending request in the other account's
        // contacts.
        waitFor("a request to bota") { bota.call("contacts").getJSONArray("requests").length() == 1 }
    }

    @Test fun messageRequestOpensTheConversationWithTheFriendPrompt() {
        val me = signUp("dana")
        val erik = server.Client().apply { register("erik") }
        // Two messages from someone who is not a friend, so the chat appears under the request
        // section with an unread count of 2.
        repeat(2) { erik.call("send_message", JSONObject().put("user_id", me.id()).put("body", "salem $it")) }
        openChats()
        see("Сұраныстар")
        see("salem 1")
        // A single node must carry both texts, so the latest body and the count share one merged
        // row.
        rule.onNode(hasText("salem 1") and hasText("2")).assertExists()
        rule.onNodeWithText("salem 1").performClick()
        see("Досқа қосу")
        rule.onNodeWithText("Досқа қосу").performClick()
        waitFor("the prompt to go") { rule.hasNoText("Досқа қосу") }
        // Tapping the prompt sent exactly one friend request, as seen by the sender.
        assertEquals(1, erik.call("contacts").getJSONArray("requests").length())
    }

    @Test fun chatListShowsUnreadHidesAChatAndOpensTheRoom() {
        val me = signUp("farida")
        val gani = server.Client().apply { register("gani") }
        friends(me, gani)
        repeat(3) { gani.call("send_message", JSONObject().put("user_id", me.id()).put("body", "hi $it")) }
        openChats()
        see("gani")
        // The row shows three unread messages alongside the name.
        rule.onNode(hasText("gani") and hasText("3")).assertExists()
        // The clickable child of the friend's row is the control that hides the chat; afterwards
        // the server's v=2 chat list holds a single item.
        rule.onNode(hasClickAction() and hasParent(hasText("gani"))).performClick()
        waitFor("gani's chat hidden") { me.call("chat_list", query = "&v=2").getJSONArray("items").length() == 1 }
        waitFor("the row to go") { rule.onAllNodes(hasClickAction() and hasParent(hasText("gani"))).fetchSemanticsNodes().isEmpty() }
        // Room 1 is the room that the app opens by its label on the next line.
        gani.call("send_room_message", JSONObject().put("room_id", 1).put("body", "the room is open"))
        rule.onNodeWithText("ПДД чат").performClick()
        see("the room is open")
        rule.typeInto("Хабарлама…", "hello room")
        sendButton().performClick()
        // Room 1 then holds two messages: the other account's post and the app's.
        waitFor("the room post") { gani.call("room_messages", query = "&room_id=1").getJSONArray("messages").length() == 2 }
        see("hello room")
    }

    @Test fun conversationSendsRepliesAndDeletes() {
        val me = signUp("hasen")
        val ilyas = server.Client().apply { register("ilyas") }
        friends(me, ilyas)
        ilyas.call("send_message", JSONObject().put("user_id", me.id()).put("body", "qalaisyn"))
        openChats()
        see("ilyas")
        rule.onAllNodesWithText("ilyas")[0].performClick()
        see("qalaisyn")
        // A long press opens the message's action menu, from which the reply action is chosen.
        rule.onNodeWithText("qalaisyn").performTouchInput { longClick() }
        rule.onNodeWithText("Жауап беру").performClick()
        see("Жауап: qalaisyn")
        rule.typeInto("Хабарлама…", "jaqsy")
        sendButton().performClick()
        waitFor("the reply") { conversation(ilyas, me).length() == 2 }
        // The server stores the replied-to text on the new message as parent_body.
        assertEquals("qalaisyn", conversation(ilyas, me).getJSONObject(1).getString("parent_body"))
        // Exactly one node with the sent text means the input was emptied and only the bubble
        // remains.
        waitFor("the field cleared") { rule.onAllNodesWithText("jaqsy").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("jaqsy").performTouchInput { longClick() }
        rule.onNodeWithText("Жою").performClick()
        waitFor("the message deleted") { conversation(ilyas, me).length() == 1 }
        assertTrue(rule.hasNoText("jaqsy"))
        // Only one's own messages can be deleted.
        val theirs = conversation(me, ilyas).getJSONObject(0).getInt("id")
        // This call goes straight to the server with the other party's message id, so it bypasses
        // the UI's menu.
        assertEquals("You can delete only your own messages", me.call("delete_message", JSONObject().put("message_id", theirs)).getString("error"))
    }

    @Test fun voiceNoteIsRecordedSentAndPlayed() {
        // The recording and playback steps are timed by the view model, so the main looper's clock
        // must advance too.
        looper = true
        val me = signUp("jana")
        val kairat = server.Client().apply { register("kairat") }
        friends(me, kairat)
        // A voice-only message: an empty body, voice data and a 3000 ms duration, which the bubble
        // shows as 0:03.
        kairat.call("send_message", JSONObject().put("user_id", me.id()).put("body", "").put("voice", "data:audio/mp4;base64,AAAACGZ0eXA=").put("voice_duration_ms", 3000))
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var player: MediaPlayer? = null
        // Every MediaPlayer the shadow creates reports 3000 ms, and the create listener captures
        // the player so its isPlaying can be polled.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        openChats()
        see("kairat")
        rule.onAllNodesWithText("kairat")[0].performClick()
        see("0:03")
        rule.onNodeWithText("0:03").performClick()
        waitFor("the note to play") { player?.isPlaying == true }
        val mic = rule.onNodeWithContentDescription("Дауыстық хабар")
        // The pointer is pressed and held rather than clicked, so the recording hint can appear
        // before release.
        mic.performTouchInput { down(center) }
        see("‹ Болдырмау үшін солға")
        Thread.sleep(600) // the gesture times the hold by the wall clock
        mic.performTouchInput { up() }
        waitFor("the voice note sent") { conversation(kairat, me).length() == 2 }
        val note = conversation(kairat, me).getJSONObject(1).getJSONArray("media").getJSONObject(0)
        assertEquals("voice", note.getString("kind"))
        // A press shorter than half a second sends nothing and shows the hint.
        mic.performTouchInput { down(center); up() }
        see("Жазу үшін басып тұрыңыз")
        // The count stays at two: the incoming voice message and the note sent by the hold.
        assertEquals(2, conversation(kairat, me).length())
    }

    @Test fun newsIsReadByAllAndPostedByStaff() {
        // This account is the one named after --admin when the server starts.
        val boss = server.Client().apply { login("boss") }
        // A plain account's attempt to post news is answered with an error field.
        assertTrue(server.Client().apply { register("lyaz") }.call("send_news", JSONObject().put("body", "x")).has("error"))
        rule.logIn("boss")
        openChats()
        rule.onNodeWithText("Жаңалықтар").performClick()
        see("Жаңалық жазыңыз…")
        rule.typeInto("Жаңалық жазыңыз…", "Exam rules changed")
        sendButton().performClick()
        // The server's news list then holds exactly the one post made from the app.
        waitFor("the post") { boss.call("news").getJSONArray("messages").length() == 1 }
        see("Exam rules changed")
    }

    @Test fun aiChatExplainsTheQuestionAndClears() {
        signUp("marat")
        // The AI chat is pushed straight onto the view model's stack with argument 2, skipping the
        // screens that lead there.
        rule.runOnUiThread { vm().push(Route.AiChat(2)) }
        see("60 км/сағ")
        rule.onNodeWithContentDescription("Тазалау").performClick()
        see("Жол ережелері бойынша кез келген сұрақ")
        rule.typeInto("Сұрағыңызды жазыңыз…", "What does a red sign with a white bar mean?")
        rule.onNodeWithContentDescription("Жіберу").performClick()
        see("No entry")
    }

    @Test fun outgoingCallConnectsRunsTheTimerAndHangsUp() {
        looper = true
        val me = signUp("nurlan")
        val olzhas = server.Client().apply { register("olzhas") }
        friends(me, olzhas)
        me.call("send_message", JSONObject().put("user_id", olzhas.id()).put("body", "call?"))
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A call hung up before the server has it is ended there too: the next call isn't "busy".
        val to = olzhas.id()
        // Both calls run back to back inside one UI-thread task.
        rule.runOnUiThread { vm().calls.startCall(to, "olzhas", null); vm().calls.hangUp() }
        openChats()
        see("olzhas")
        rule.onAllNodesWithText("olzhas")[0].performClick()
        rule.onNodeWithContentDescription("Қоңырау шалу").performClick()
        see("Қоңырау соғылуда…")
        // The callee learns the call id from the incoming entry of its own poll, then answers it.
        val callId = olzhas.call("call_poll").getJSONObject("incoming").getInt("call_id")
        olzhas.call("call_answer", JSONObject().put("call_id", callId))
        // The offer arrives as a signal; since=0 returns every signal of the call from the start.
        waitFor("the offer") { olzhas.call("call_poll", query = "&call_id=$callId&since=0").getJSONArray("signals").length() > 0 }
        // A minimal answer SDP is sent back, and the timer reaching 00:01 shows the call counted
        // as connected.
        olzhas.call("call_signal", JSONObject().put("call_id", callId).put("kind", "answer").put("payload", JSONObject().put("type", "answer").put("sdp", "v=0\r\n").toString()))
        see("00:01")
        rule.onNodeWithText("Аяқтау").performClick()
        // The end button's hang-up reaches the server as status ended.
        waitFor("the call to end") { olzhas.call("call_poll", query = "&call_id=$callId&since=0").getJSONObject("call").getString("status") == "ended" }
    }

    @Test fun incomingCallRingsIsAcceptedAndEndsOrIsDeclined() {
        looper = true
        val me = signUp("pakizat")
        val ruslan = server.Client().apply { register("ruslan") }
        val callId = ruslan.call("call_start", JSONObject().put("user_id", me.id())).getInt("call_id")
        // A second caller is refused with a busy error while the first call is still ringing.
        assertTrue(server.Client().apply { register("saule") }.call("call_start", JSONObject().put("user_id", me.id())).getString("error").contains("busy"))
        ruslan.call("call_signal", JSONObject().put("call_id", callId).put("kind", "offer").put("payload", JSONObject().put("type", "offer").put("sdp", "v=0\r\n").toString()))
        see("Кіріс қоңырау")
        // The notifications' request from the start is answered first, as on a phone. Accepting
        // asks for the microphone: refused, the call keeps ringing; allowed, it starts.
        rule.runOnUiThread { answerPermissionRequest(rule.activity, allow = true) }
        val mic = listOf(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Қабылдау").performClick()
        // answerPermissionRequest returns the permissions that were asked for, so this shows that
        // accepting asked only for the microphone.
        assertEquals(mic, rule.runOnUiThread { answerPermissionRequest(rule.activity, allow = false) })
        assertEquals(CallManager.Phase.Ringing, vm().calls.phase)
        rule.onNodeWithText("Қабылдау").performClick()
        assertEquals(mic, rule.runOnUiThread { answerPermissionRequest(rule.activity, allow = true) })
        see("00:01")
        val kinds = ruslan.call("call_poll", query = "&call_id=$callId&since=0").getJSONArray("signals").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("kind") } }
        // Sorting ignores arrival order, and the exact list means one answer and one ICE signal
        // were sent, no more.
        assertEquals(listOf("answer", "ice"), kinds.sorted())
        ruslan.call("call_end", JSONObject().put("call_id", callId))
        see("Қоңырау аяқталды")
        // The end notice shows first and then closes by itself.
        waitFor("the overlay to close") { rule.hasNoText("Қоңырау аяқталды") }
        // A new call works because the first one ended, and this one is declined from the incoming
        // screen.
        val second = ruslan.call("call_start", JSONObject().put("user_id", me.id())).getInt("call_id")
        see("Қабылдамау")
        rule.onNodeWithText("Қабылдамау").performClick()
        waitFor("the call declined") { ruslan.call("call_poll", query = "&call_id=$second&since=0").getJSONObject("call").getString("status") == "declined" }
    }

    companion object {
        lateinit var server: StubServer

        /**
         * One server serves the whole class; the --admin pair sets up the account that the news
         * test logs in as.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer("--admin", "boss:secret1").start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
