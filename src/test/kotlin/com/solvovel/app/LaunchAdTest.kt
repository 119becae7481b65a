/*
 * Checks the launch ad and a home banner against content seeded into a stub server. The promo
 * entry must appear after sign-up, and its action must start an activity with the entry's
 * link_url. After the ad is skipped, the news entry must stay on home. The companion builds the
 * seed from stubs/seed.json plus two content entries and writes it to a temp file whose path is
 * passed to the server. The loader keeps its once-per-process state in static fields, so the test
 * resets them by reflection before signing up.
 */
package com.solvovel.app

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solvovel.app.ui.LaunchAdLoader
import java.io.File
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
import org.robolectric.Shadows.shadowOf

/** CORE-LAUNCHAD and the home banners with CORE-WEB, fed by the admin's content (seeded here). */
@RunWith(RobolectricTestRunner::class)
class LaunchAdTest {
    @get:Rule val rule = PhoneComposeRule()

    @After fun signOut() = clearAppData(rule.activity)

    /**
     * Waits for the text, then taps the first node carrying it, since the same title can be on
     * screen more than once.
     */
    private fun tap(text: String) { rule.waitForText(text); rule.onAllNodesWithText(text)[0].performClick() }

    @Test fun launchAdShowsAfterSignInAndABannerOpensTheWebPage() {
        // One ad a process: start as a fresh process would.
        listOf("used" to false, "job" to null).forEach { (name, value) ->
            LaunchAdLoader::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        rule.signUp("adviewer")
        rule.waitForText("Күзгі жеңілдік")
        tap("Өту")
        // Robolectric records the intent the app started instead of opening it, so the intent's
        // data must be the promo's link_url.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("https://quizsite.example/promo", opened.dataString)
        tap("Өткізу")
        tap("Жаңа сұрақтар")
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(50); rule.hasNoText("PDD online") }
        // After the skip, the promo title must be gone from the screen while the news title stays.
        assertTrue(rule.hasNoText("Күзгі жеңілдік"))
        rule.waitForText("Жаңа сұрақтар")
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() {
            // The content array replaces any content the base seed holds, since put overwrites the
            // key.
            val seed = JSONObject(File("stubs/seed.json").readText()).put("content", JSONArray()
                .put(JSONObject("""{"kind": "promo", "media_url": "", "link_url": "https://quizsite.example/promo", "position": 1, "active": true, "title": "Күзгі жеңілдік", "body": "Бір ай 30% арзан"}"""))
                .put(JSONObject("""{"kind": "news", "media_url": "", "link_url": "https://quizsite.example/news", "position": 1, "active": true, "title": "Жаңа сұрақтар", "body": "2025 жылғы билеттер"}""")))
            // deleteOnExit removes the temp file when the JVM ends; the server gets only its path.
            val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
            server = StubServer("--seed", file.path).start()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
