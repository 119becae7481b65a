package com.solvovel.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.solvovel.app.ui.AppViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The rule that runs MainActivity. The screens' coroutines resume on the main thread, as on a phone:
 * the screen clock runs them, and so does each wait for idle (by default the rule resumes them on
 * the thread where a call ended). Once the rule is done, the main thread runs what is due on it
 * before Robolectric clears it for the next test: a cleared turn of Compose's UI dispatcher would
 * stop that dispatcher, and with it the applying of state changes made outside coroutines (taps,
 * typing), for the rest of the class.
 */
@OptIn(ExperimentalTestApi::class)
class PhoneComposeRule(
    private val dispatcher: TestDispatcher = StandardTestDispatcher(),
    private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> = createAndroidComposeRule(dispatcher),
) : ComposeContentTestRule by rule {
    val activity: MainActivity get() = rule.activity

    private val coroutines = object : IdlingResource {
        override fun getName() = "the screens' coroutines"
        override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try {
            IdlingRegistry.getInstance().register(coroutines)
            rule.apply(base, description).evaluate()
        } finally {
            IdlingRegistry.getInstance().unregister(coroutines)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }
}

/** Steps a person takes on the screen, shared by the tests and the start script. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000, looper: Boolean = false) = try {
    // The app's clock moves on while it waits, so its timers (polls, the splash) run as on a phone;
    // with [looper] the main thread's clock too (its Handler timers: the scanner's answer, say).
    waitUntil(timeout) { mainClock.advanceTimeBy(50); if (looper) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("no \"$text\" on the screen:\n" + onRoot().printToString(Int.MAX_VALUE), e)
}

fun ComposeTestRule.hasNoText(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

/** Types into the field that shows [label] (its placeholder or label), once the screen shows it. */
fun ComposeTestRule.typeInto(label: String, value: String) {
    val field = hasSetTextAction() and hasText(label)
    waitUntil(20_000) { mainClock.advanceTimeBy(50); onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    onNode(field).performTextInput(value)
}

/** Signs up on the sign-in screen (in Kazakh, the first language) and waits for the home tab. */
fun ComposeTestRule.signUp(name: String, password: String = "secret1") {
    waitForText("Тіркелу")
    onAllNodesWithText("Тіркелу")[0].performClick()
    typeInto("Логин", name)
    typeInto("Құпия сөз", password)
    typeInto("Құпия сөзді қайталаңыз", password)
    onAllNodesWithText("Тіркелу")[1].performClick()
    waitForText("Басты бет")
}

/** Signs in on the sign-in screen and waits for the home tab. */
fun ComposeTestRule.logIn(name: String, password: String = "secret1") {
    waitForText("Кіру")
    typeInto("Логин", name)
    typeInto("Құпия сөз", password)
    onAllNodesWithText("Кіру")[1].performClick()
    waitForText("Басты бет")
}

/**
 * Answers the oldest permission request the app has open, as a person taps Allow or Deny in the
 * system dialog (on the main thread); returns the permissions it asked for, none when none is open.
 */
fun answerPermissionRequest(activity: Activity, allow: Boolean): List<String> {
    val asked = shadowOf(activity).peekNextStartedActivityForResult()?.intent
    if (asked?.action != "android.content.pm.action.REQUEST_PERMISSIONS") return emptyList()
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
    if (allow) shadowOf(activity.application).grantPermissions(*names)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    return names.toList()
}

/** The recorder's shadow writes no file; this one leaves a few bytes when it stops, as a microphone would. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(byteArrayOf(0, 0, 0, 8, 102, 116, 121, 112)) }
}

/**
 * Preferences outlive a test here (view models keep the first test's Application), so each test
 * ends signed out, with the default settings.
 */
fun clearAppData(activity: ComponentActivity) {
    val app = ViewModelProvider(activity)[AppViewModel::class.java].getApplication<Application>()
    listOf("session", "settings").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
}
