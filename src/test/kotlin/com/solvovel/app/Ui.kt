package com.solvovel.app

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.solvovel.app.ui.AppViewModel

/** Steps a person takes on the screen, shared by the tests and the start script. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) = try {
    // The app's clock moves on while it waits, so its timers (polls, the splash) run as on a phone.
    waitUntil(timeout) { mainClock.advanceTimeBy(50); onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("no \"$text\" on the screen:\n" + onRoot().printToString(Int.MAX_VALUE), e)
}

fun ComposeTestRule.hasNoText(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

/** Types into the field that shows [label] (its placeholder or label). */
fun ComposeTestRule.typeInto(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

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
 * Preferences outlive a test here (view models keep the first test's Application), so each test
 * ends signed out, with the default settings.
 */
fun clearAppData(activity: ComponentActivity) {
    val app = ViewModelProvider(activity)[AppViewModel::class.java].getApplication<Application>()
    listOf("session", "settings").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
}
