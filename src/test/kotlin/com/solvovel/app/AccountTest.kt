/*
 * Drives the app's account screens under Robolectric against one StubServer started for the whole
 * class, and checks each UI action through separate API clients logged in to the same server. A
 * test signs up through the rule, pushes a Route onto the AppViewModel's stack, acts on Compose
 * semantics nodes, then asks the server whether the change took effect. The @After step clears app
 * data so no session carries into the next test. QR tests render a code to a temporary PNG with
 * ZXing and publish its path in the "pdd.qr" system property before the scan starts.
 */
package com.solvovel.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.Route
import com.solvovel.app.ui.friendQrPayload
import com.solvovel.app.ui.startQrScan
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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

/** Account screens (F-EDITPROFILE, F-DEVICES, F-BLOCKED, F-QRSCAN, F-QRFRIEND, F-QRLOGIN) against stubs/. */
// A phone-sized screen: the QR sign-in screen's Confirm button sits below the default 470 px.
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() = clearAppData(rule.activity)

    /**
     * Resolved through the activity's ViewModelProvider, so every call returns the same
     * AppViewModel instance that the screens use while the activity lives.
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * Each call opens a new server session for name. A test that logs in twice therefore holds two
     * sessions, and the devices test relies on that.
     */
    private fun login(name: String) = server.Client().apply { login(name) }
    private fun open(route: Route) = rule.runOnUiThread { vm().push(route) }

    /**
     * Scrolls the single scrollable container until a node with text exists. It then returns the
     * node that also has that text and is editable or clickable, so a label and its field or
     * button resolve to the interactive node; onNode fails if more than one node matches.
     */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return rule.onNode(hasText(text) and (hasSetTextAction() or hasClickAction()))
    }

    /** Scans a QR code holding [text], as the camera would. */
    private fun scan(text: String) {
        aim(text)
        rule.runOnUiThread { startQrScan(rule.activity, vm()) }
    }

    /** Holds a QR code with [text] before the camera, for the next scan. */
    private fun aim(text: String) {
        // Encodes a 300 × 300 bit matrix. Each set module becomes a black pixel and each clear
        // module a white pixel in the RGB image.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        // The temporary image is deleted when the JVM exits, not after the scan, so the file stays
        // readable for the scan that follows.
        val file = File.createTempFile("scan", ".png").apply { deleteOnExit() }
        ImageIO.write(img, "png", file)
        // Each aim overwrites the same property, so the most recently aimed code is the one the
        // next scan receives.
        System.setProperty("pdd.qr", file.path)
    }

    /**
     * The avatar is set through the API first so that the remove-avatar button appears. After
     * saving, the test reads the profile back from the server and expects the new nickname and bio
     * and a null avatar_url.
     */
    @Test fun editProfileSavesFieldsAndRemovesTheAvatar() {
        rule.signUp("aigerim")
        login("aigerim").call("update_profile", JSONObject().put("username", "aigerim").put("nickname", "A").put("bio", "")
            .put("avatar", "data:image/png;base64,iVBORw0KGgo="))
        open(Route.EditProfile)
        rule.waitForText("Аватарды алып тастау")
        rule.onNodeWithText("Аватарды алып тастау").performClick()
        rule.onNode(hasSetTextAction() and hasText("Никнейм")).performTextReplacement("Aigerim K")
        scrollTo("Өзі туралы").performTextReplacement("Learning to drive")
        scrollTo("Сақтау").performClick()
        // Each poll steps the Compose main clock by 50 ms so that time-driven work keeps moving
        // while the save runs. An empty stack means the editor screen has been popped.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); vm().stack.isEmpty() }
        val p = login("aigerim").call("profile").getJSONObject("profile")
        assertEquals("Aigerim K", p.getString("nickname"))
        assertEquals("Learning to drive", p.getString("bio"))
        assertTrue(p.isNull("avatar_url"))
    }

    /**
     * Another client registers the name first, so the server refuses the rename, and the screen
     * must show the server's own message text.
     */
    @Test fun takenUsernameShowsTheServersMessage() {
        server.Client().register("bolat")
        rule.signUp("bolat2")
        open(Route.EditProfile)
        // Waits for the loaded profile to fill the form before typing, so the replacement is not
        // made into an empty form.
        rule.waitForText("bolat2")
        rule.waitForText("Аты")
        rule.onNode(hasSetTextAction() and hasText("Аты")).performTextReplacement("bolat")
        scrollTo("Сақтау").performClick()
        rule.waitForText("This username is already taken")
    }

    /**
     * Signing up and then logging in again gives the user two sessions. Ending this phone's
     * session returns the app to the sign-in screen, while the other session can still load its
     * dashboard.
     */
    @Test fun devicesListBothSessionsAndEndingThisOneSignsOut() {
        rule.signUp("daulet")
        val other = login("daulet")
        open(Route.Devices)
        rule.waitForText("Ағымдағы")
        // IPs appear masked as "127.0.*.*". The unmerged tree is searched so that clickable nodes
        // inside a row are counted on their own.
        val ends = hasClickAction() and hasAnySibling(hasText("127.0.*.*"))
        // The back arrow, then one end button a session, this phone's first.
        rule.onAllNodes(ends, useUnmergedTree = true).assertCountEquals(3)[1].performClick()
        rule.waitForText("Кіру")
        assertTrue(other.call("dashboard").has("dashboard"))
    }

    /**
     * The block is made through the API and undone in the UI. The row must disappear, and the
     * server's blocked list must end up empty.
     */
    @Test fun blockedUserIsUnblocked() {
        val other = server.Client().apply { register("ernur") }
        val otherId = other.call("dashboard").getJSONObject("dashboard").getJSONObject("user").getInt("id")
        rule.signUp("farhat")
        val me = login("farhat").apply { call("block_user", JSONObject().put("user_id", otherId)) }
        open(Route.Blocked)
        rule.waitForText("ernur")
        rule.onNodeWithText("Шығару").performClick()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("ernur") }
        assertEquals(0, me.call("blocked_users").getJSONArray("users").length())
    }

    @Test fun scannedFriendCodeSendsARequest() {
        val other = server.Client().apply { register("gaukhar") }
        val otherId = other.call("dashboard").getJSONObject("dashboard").getJSONObject("user").getInt("id")
        rule.signUp("galym")
        // The payload comes from the app's own friendQrPayload for the other user's id, so the
        // scan should lead to that user's card.
        scan(friendQrPayload(otherId))
        rule.waitForText("@gaukhar", looper = true)
        rule.onNodeWithText("Досқа қосу").performClick()
        rule.waitForText("Сұраныс жіберілді")
    }

    @Test fun unknownCodeShowsANotice() {
        rule.signUp("gulsim")
        // A URL that is not in the app's QR format must give a notice and not open any screen.
        scan("https://elsewhere.example/?user_id=3")
        rule.waitForText("Бұл QR код SolvoVel-ға тиесілі емес", looper = true)
    }

    /**
     * An anonymous client creates a website sign-in token carrying a device name and IP. The first
     * scan shows both and confirms. A second scan of the same token reports it as expired, and the
     * Devices screen then lists the new session with its IP masked.
     */
    @Test fun websiteSignInConfirmsOnceThenTheCodeIsExpired() {
        val token = server.Client().call("qr_login_create", JSONObject().put("device", "Safari on Mac").put("ip", "10.1.2.3")).getString("token")
        rule.signUp("khadisha")
        scan("pddqr:$token")
        rule.waitForText("Safari on Mac", looper = true)
        rule.waitForText("10.1.2.3")
        rule.onNodeWithText("Растау").performClick()
        rule.waitForText("Кіру расталды")
        rule.onNodeWithText("Дайын").performClick()
        scan("pddqr:$token")
        rule.waitForText("QR кодтың мерзімі өтті", looper = true)
        open(Route.Devices)
        rule.waitForText("10.1.*.*")
    }

    @Test fun scanAgainAfterAnExpiredCodeSignsTheWebsiteIn() {
        // seconds sets the token's lifetime, so code(-1) returns a token that is already expired
        // and code(300) returns one that is still usable.
        fun code(seconds: Int) = server.Client().call("qr_login_create", JSONObject().put("device", "Edge on PC").put("seconds", seconds)).getString("token")
        rule.signUp("kuanysh")
        scan("pddqr:" + code(-1))
        rule.waitForText("QR кодтың мерзімі өтті", looper = true)
        // The fresh code is aimed before the rescan button is tapped, so the rescan reads the new
        // image and not the expired one.
        aim("pddqr:" + code(300))
        // The new code's screen, not the expired one's, once the scanner answers.
        rule.onNodeWithText("Қайта сканерлеу").performClick()
        rule.waitForText("Edge on PC", looper = true)
        rule.onNodeWithText("Растау").performClick()
        rule.waitForText("Кіру расталды")
    }

    companion object {
        /**
         * Shared by every test in the class, which is why each test uses its own usernames.
         */
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer().start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
