/*
 * Drives the feed screens through Compose test actions while a second StubServer.Client works on
 * the same server, then checks both the screen and the server's JSON replies. The companion starts
 * one server for the whole class, so its data persists from test to test. The @After hook only
 * clears the app, so every test registers accounts under names of its own. Server round trips and
 * UI updates are asynchronous, so until polls a check while advancing the paused main clock in 50
 * ms steps. Post ids come from create_post or the feed reply and feed later calls such as likes,
 * comments and post links.
 */
package com.solvovel.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed area (FEED-*): posts, cards, comments, saved, search, profiles and notifications. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val rule = PhoneComposeRule()

    /**
     * Runs after each test, so the next test starts from a cleared app while the server keeps
     * every account and post made so far.
     */
    @After fun signOut() = clearAppData(rule.activity)

    /**
     * ViewModelProvider keyed on the activity returns the instance the activity already holds, so
     * tests read and drive the same state the screens use (notificationBadge, dashboard, routes).
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Polls check for up to 20 s and fails the test with a timeout if it stays false. Each poll
     * first moves the paused main clock 50 ms forward, so animations and delayed work can progress
     * between checks.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); check() }

    /**
     * Creates a text-only post, with an empty images array, as this client and returns the id
     * found under post.id, which later calls need for likes, comments and links.
     */
    private fun StubServer.Client.post(body: String) =
        call("create_post", JSONObject().put("body", body).put("images", JSONArray())).getJSONObject("post").getInt("id")

    /**
     * Lists the bodies of the feed as this client gets it from the server, in the reply's order,
     * so a test can prove a post is gone from the server and not only from the screen.
     */
    private fun bodies(client: StubServer.Client) = client.call("feed").getJSONArray("posts").let { a -> List(a.length()) { a.getJSONObject(it).getString("body") } }

    /**
     * Opens the feed and waits until a known post body is on screen, so index-based lookups of
     * card buttons find loaded cards.
     */
    private fun openFeed(shows: String) {
        rule.onNodeWithText("angime").performClick()
        rule.waitForText(shows)
    }

    @Test fun postIsLikedCommentedAndNotified() {
        rule.signUp("nurlan")
        rule.onNodeWithText("angime").performClick()
        // onNode fails at once when nothing matches, so the test polls until the new-post button
        // is in the tree before clicking it.
        until { rule.onAllNodesWithContentDescription("Жаңа пост").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Жаңа пост").performClick()
        rule.typeInto("Не туралы ойлап отырсыз?", "Salem angime")
        rule.onNodeWithText("Жариялау").performClick()
        rule.waitForText("Salem angime")
        val bota = server.Client().apply { register("bota") }
        // Takes the first post of the feed reply as the one just published from the app.
        val postId = bota.call("feed").getJSONArray("posts").getJSONObject(0).getInt("id")
        bota.call("toggle_like", JSONObject().put("post_id", postId))
        bota.call("add_comment", JSONObject().put("post_id", postId).put("body", "Keremet!"))
        // One like and one comment from the other account give two notifications, so the badge
        // must read 2 before the notifications screen is opened.
        until { vm().notificationBadge == 2 }
        rule.onNodeWithContentDescription("Хабарландырулар").performClick()
        rule.waitForText("bota постыңызға лайк басты")
        // Tapping the comment notification must open the post, shown by the comment's text
        // appearing.
        rule.onNodeWithText("bota комментарий қалдырды").performClick()
        rule.waitForText("Keremet!")
    }

    @Test fun cardLikesSavesAndDeletesOwnPost() {
        val aru = server.Client().apply { register("aru") }
        aru.post("Aru jazdy")
        rule.signUp("dias")
        openFeed("Aru jazdy")
        // Index 0 is taken as the card of the post made just above; like and save are both tapped
        // on it.
        rule.onAllNodesWithContentDescription("Ұнату")[0].performClick()
        rule.onAllNodesWithContentDescription("Сақтау")[0].performClick()
        // The like is confirmed on the server through the author's own client, since the author's
        // feed reply carries likes_count.
        until { aru.call("feed").getJSONArray("posts").getJSONObject(0).getInt("likes_count") == 1 }
        // The route is pushed straight on the ViewModel on the UI thread, without the menu taps
        // that lead there.
        rule.runOnUiThread { vm().push(Route.Saved) }
        rule.waitForText("Сақталғандар")
        rule.waitForText("Aru jazdy")
        rule.runOnUiThread { vm().pop() }
        rule.onNodeWithContentDescription("Жаңа пост").performClick()
        rule.typeInto("Не туралы ойлап отырсыз?", "Menin postym")
        rule.onNodeWithText("Жариялау").performClick()
        // Waits until the composer has closed and the new post is listed before its menu is
        // opened.
        until { rule.hasNoText("Жариялау") && !rule.hasNoText("Menin postym") }
        // Index 0 of the overflow buttons is taken as the new post's, which the test expects on
        // top.
        rule.onAllNodesWithContentDescription("Тағы")[0].performClick()
        rule.onNodeWithText("Өшіру").performClick()
        // Deletion must show both on screen and in the feed the other account reads from the
        // server.
        until { rule.hasNoText("Menin postym") && "Menin postym" !in bodies(aru) }
    }

    @Test fun commentsReplyLikeAndDeleteOwn() {
        val samal = server.Client().apply { register("samal") }
        val postId = samal.post("Suraq bar")
        samal.call("add_comment", JSONObject().put("post_id", postId).put("body", "Birinshi"))
        rule.signUp("erbol")
        openFeed("Suraq bar")
        rule.onAllNodesWithContentDescription("Пікірлер")[0].performClick()
        rule.waitForText("Birinshi")
        rule.onNodeWithText("Жауап беру").performClick()
        rule.waitForText("Жауап: samal")
        rule.typeInto("Пікір жазыңыз…", "Menin jauabym")
        rule.onNodeWithContentDescription("Жіберу").performClick()
        // A lambda, so each use fetches the comments from the server again and never holds a stale
        // array.
        val comments = { samal.call("comments", query = "&post_id=$postId").getJSONArray("comments") }
        // Two comments on the server and the reply banner gone show the reply was sent and the
        // composer reset.
        until { comments().length() == 2 && rule.hasNoText("Жауап: samal") }
        // The reply's parent_id must equal the first comment's id, proving the reply target
        // reached the server.
        assertEquals(comments().getJSONObject(0).getInt("id"), comments().getJSONObject(1).getInt("parent_id"))
        // The check below reads the first comment's likes_count, so index 1 of the like buttons is
        // the one on that comment.
        rule.onAllNodesWithContentDescription("Ұнату")[1].performClick()
        until { comments().getJSONObject(0).getInt("likes_count") == 1 }
        // The app user's own comment is deleted from its long-press menu.
        rule.onNodeWithText("Menin jauabym").performTouchInput { longClick() }
        rule.onNodeWithText("Өшіру").performClick()
        until { rule.hasNoText("Menin jauabym") && comments().length() == 1 }
    }

    @Test fun postLinkInTextOpensThatPost() {
        val bota = server.Client().apply { register("botagoz") }
        val target = bota.post("Nysana")
        bota.call("add_comment", JSONObject().put("post_id", target).put("body", "Link comment"))
        // The second post's body is a link carrying the first post's id; tapping that text must
        // open the linked post, shown by its comment appearing.
        bota.post("https://pddtest.online/angime.php?post=$target")
        rule.signUp("arman")
        openFeed("https://pddtest.online/angime.php?post=$target")
        rule.onNodeWithText("https://pddtest.online/angime.php?post=$target").performClick()
        rule.waitForText("Link comment")
    }

    @Test fun searchProfileFriendRequestAndBlock() {
        server.Client().register("gulnar")
        val gulim = server.Client().apply { register("gulim") }
        gulim.post("Gulim post")
        rule.signUp("kanat")
        // The app user's server id, needed so the other client can answer the friend request and
        // query the profile.
        val me = vm().dashboard!!.userId
        openFeed("Gulim post")
        rule.onNodeWithContentDescription("Логин арқылы іздеу").performClick()
        rule.typeInto("Логин арқылы іздеу", "gul")
        rule.waitForText("@gulim")
        rule.onNodeWithText("gulim").performClick()
        rule.waitForText("Дос қосу")
        rule.onNodeWithText("Дос қосу").performScrollTo().performClick()
        rule.waitForText("Сұраныс жіберілді")
        // The first entry of the other account's notifications must be the friend request just
        // sent.
        assertEquals("friend_request", gulim.call("notifications").getJSONArray("notifications").getJSONObject(0).getString("type"))
        // Sending a request back to the user who asked answers with status friends, so the two
        // become friends.
        assertEquals("friends", gulim.call("friend_request", JSONObject().put("user_id", me)).getString("status"))
        rule.onAllNodesWithContentDescription("Тағы")[0].performClick()
        rule.onNodeWithText("Бұғаттау").performClick()
        rule.waitForText("Бұғаттан шығару")
        // After the block the other account no longer sees the app user as a friend.
        assertEquals(false, gulim.call("public_profile", query = "&user_id=$me").getJSONObject("profile").getBoolean("is_friend"))
        // Searched again, the blocked user is left out.
        pressBack()
        // Replacing the query runs the search again; the prefix matches both accounts, and the
        // blocked one must be missing while the other is listed.
        rule.onNode(hasSetTextAction()).performTextReplacement("gu")
        until { rule.hasNoText("@gulim") && !rule.hasNoText("@gulnar") }
    }

    @Test fun friendRequestIsAcceptedFromItsNotificationAndAPostIsSentToTheFriend() {
        rule.signUp("samat")
        val zere = server.Client().apply { register("zere") }
        val postId = zere.post("Zere post")
        // The request is sent to the id of the account just signed up in the app.
        zere.call("friend_request", JSONObject().put("user_id", vm().dashboard!!.userId))
        rule.runOnUiThread { vm().push(Route.Notifications) }
        rule.waitForText("zere дос болуға сұраныс жіберді")
        rule.onNodeWithText("Қабылдау").performClick()
        // First the server must list the friendship, then the accept button must leave the screen.
        until { zere.call("contacts").getJSONArray("friends").length() == 1 }
        until { rule.hasNoText("Қабылдау") }
        rule.runOnUiThread { vm().pop() }
        openFeed("Zere post")
        rule.onAllNodesWithContentDescription("Тағы")[0].performClick()
        rule.onNodeWithText("Достарға жіберу").performClick()
        // The matcher keeps to nodes inside a dialog, so text with the same name elsewhere on
        // screen cannot be clicked.
        val friendRow = hasText("zere") and hasAnyAncestor(isDialog())
        until { rule.onAllNodes(friendRow).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(friendRow).performClick()
        rule.typeInto("Хабарлама…", "Qara")
        rule.onNodeWithText("Жіберу").performClick()
        val me = vm().dashboard!!.userId
        until { zere.call("conversation", query = "&user_id=$me").getJSONArray("messages").length() == 1 }
        // The sent message is the typed text, a newline, then the post's link built from its id.
        assertEquals("Qara\nhttps://pddtest.online/angime.php?post=$postId",
            zere.call("conversation", query = "&user_id=$me").getJSONArray("messages").getJSONObject(0).getString("body"))
    }

    @Test fun notificationsDeleteOneClearAllAndAGonePost() {
        rule.signUp("madi")
        val madi = server.Client().apply { login("madi") }
        val ali = server.Client().apply { register("alibek") }
        val postId = madi.post("Madi post")
        ali.call("toggle_like", JSONObject().put("post_id", postId))
        ali.call("add_comment", JSONObject().put("post_id", postId).put("body", "Jaqsy"))
        rule.runOnUiThread { vm().push(Route.Notifications) }
        rule.waitForText("alibek комментарий қалдырды")
        // Opening the screen marks the notifications read: both the local badge and the server's
        // count must drop to 0.
        until { vm().notificationBadge == 0 && madi.call("badge_counts").getInt("notifications") == 0 }
        rule.onAllNodesWithContentDescription("Өшіру")[0].performClick()
        // Deleting one of the two notifications leaves exactly one on the server.
        until { rule.hasNoText("alibek комментарий қалдырды") && madi.call("notifications").getJSONArray("notifications").length() == 1 }
        // The post is deleted on the server while its like notification remains, so tapping that
        // notification must open the deleted-post view.
        madi.call("delete_post", JSONObject().put("post_id", postId))
        rule.onNodeWithText("alibek постыңызға лайк басты").performClick()
        rule.waitForText("This post was deleted")
        rule.onNodeWithText("Барлығын тазалау").performClick()
        // Once the confirmation opens, three nodes carry the clear-all text, and the third is
        // clicked as the confirm button.
        until { rule.onAllNodesWithText("Барлығын тазалау").fetchSemanticsNodes().size == 3 }
        rule.onAllNodesWithText("Барлығын тазалау")[2].performClick()
        rule.waitForText("Әзірге хабарландыру жоқ")
        // The empty-state text alone is not enough; the server must also hold no notifications.
        until { madi.call("notifications").getJSONArray("notifications").length() == 0 }
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer().start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
