/*
 * Launches MainActivity by hand through ActivityScenario with an empty compose rule, so each test
 * owns the activity's lifecycle and starts a StubServer with its own flags. The first test signs
 * up, closes the activity, launches it again and expects the home screen with no sign-in button.
 * The second runs against a server that demands a higher build and expects the update dialog to
 * survive a back press and show the latest version. @After stops whichever server the test
 * started.
 */
package com.solvovel.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CORE-LAUNCH: the session outlives the activity; CORE-UPDATE: an old build is blocked. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun sessionIsRestoredAfterARestart() {
        server = StubServer().start()
        ActivityScenario.launch(MainActivity::class.java).use {
            // use closes the scenario and destroys the activity, so the second launch must find
            // the session in stored data.
            rule.signUp("hasen")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Басты бет")
            assertTrue(rule.hasNoText("Кіру"))
            // Cleared through onActivity, because clearAppData takes the live activity.
            it.onActivity(::clearAppData)
        }
    }

    @Test fun updateDialogBlocksAnOldBuild() {
        server = StubServer("--min-build", "99", "--latest", "3.1").start()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Жаңарту қажет")
            // Back must not dismiss the dialog, which is checked right after.
            pressBack()
            rule.waitForText("Жаңарту қажет")
            rule.onNode(hasText("3.1", substring = true)).assertExists()
        }
    }

    private var server: StubServer? = null

    @After fun stopServer() { server?.stop() }
}
