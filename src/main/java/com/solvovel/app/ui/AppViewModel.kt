package com.solvovel.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solvovel.app.data.Dashboard
import com.solvovel.app.data.PddApi
import com.solvovel.app.data.SessionCookieJar
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.badgeCounts
import com.solvovel.app.data.deleteAccount
import com.solvovel.app.data.markChatsSeen
import com.solvovel.app.data.markNotificationsSeen
import com.solvovel.app.data.redeemAdmin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Application state: session ([dashboard]), persisted settings, in-app navigation and helpers. */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
    private val cookies = SessionCookieJar(application)
    val api = PddApi(cookies, ::handleUnauthorized)

    var language by mutableStateOf(prefs.getString("language", "kz") ?: "kz"); private set
    /**
     * The lambda reads language on every call, so changeLanguage reaches CallManager without
     * recreating it.
     */
    val calls = CallManager(application, api, viewModelScope) { this.language }
    var theme by mutableStateOf(prefs.getString("theme", "system") ?: "system"); private set
    var hideLeaderboard by mutableStateOf(prefs.getBoolean("hideLeaderboard", false)); private set
    var hideAngime by mutableStateOf(prefs.getBoolean("hideAngime", false)); private set

    /** Whether the launch animation shows on app open. On by default. */
    var splashAnimation by mutableStateOf(prefs.getBoolean("splashAnimation", true)); private set

    /** Social feed shared across tabs. */
    val feedPosts = mutableStateListOf<SocialPost>()
    var feedLoaded by mutableStateOf(false)

    var dashboard: Dashboard? by mutableStateOf(null); private set
    var isBootstrapping by mutableStateOf(true); private set
    var isBusy by mutableStateOf(false); private set
    var error: String? by mutableStateOf(null); private set

    var notificationBadge by mutableIntStateOf(0); private set
    var chatBadge by mutableIntStateOf(0); private set

    var tab by mutableIntStateOf(0); private set

    fun changeSplashAnimation(value: Boolean) {
        splashAnimation = value
        prefs.edit().putBoolean("splashAnimation", value).apply()
    }

    val stack = mutableStateListOf<Route>()

    init {
        // Restore the session on start; a failed bootstrap leaves the user signed out without an error.
        viewModelScope.launch {
            try {
                dashboard = api.bootstrap()
            } catch (e: Exception) {
                error = null
            } finally {
                isBootstrapping = false
            }
        }
    }

    fun push(route: Route) { stack.add(route) }
    /**
     * Popping an empty stack does nothing.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }

    fun selectTab(index: Int) {
        // Switching tabs drops pushed routes; tab 3 also resets the chat badge.
        stack.clear()
        tab = index
        if (index == 3) markChatsSeen()
    }

    fun clearError() { error = null }

    /** A short message through the same snackbar. */
    fun showNotice(text: String) { error = text }

    /** Opens the comments of the post that a link in some text points at. */
    suspend fun openPostLink(postId: Int) = openComments(this, postId)

    /**
     * Returns a human-readable error message, or null when [message] looks technical (network
     * trouble, server/HTTP status, stack trace, etc.) so it must never be shown to the user.
     */
    private fun userFacing(message: String?): String? {
        val msg = message?.trim().orEmpty()
        // Blank or longer-than-160-character messages are hidden as well.
        if (msg.isEmpty() || msg.length > 160) return null
        // Case-insensitive; any standalone number from 100 to 599 counts as technical, so "HTTP
        // 404" and "Only 250 left" are both hidden, while "Wrong password" passes through.
        val technical = Regex(
            """(?i)\b[1-5]\d\d\b|http|server|network|internet|connect|timeout|timed out|socket|host|ssl|json|exception|unable|resolve|parse|error|failed|<|\{|java\.|kotlin\.|okhttp|null|деректерді оқу|сервер жауабы|сервер қатесі""",
        )
        if (technical.containsMatchIn(msg)) return null
        return msg
    }

    fun reportError(e: Throwable) {
        // Cancelled work (for example when the scope is cleared) ends quietly instead of setting
        // an error.
        if (e is CancellationException) return
        error = userFacing(e.message)
    }

    fun authenticate(username: String, password: String, register: Boolean) {
        launchAction {
            dashboard = api.auth(username, password, register)
            selectTab(0)
        }
    }

    fun refreshDashboard() {
        viewModelScope.launch {
            // On failure the previous dashboard stays and no error is shown.
            runCatching { api.dashboard() }.onSuccess { dashboard = it }
        }
    }

    fun updateDashboard(value: Dashboard?) {
        // Null is ignored here; only clearSession removes the dashboard.
        if (value != null) dashboard = value
    }

    suspend fun refreshBadges() {
        // Without a session no request is made and the current counts stay.
        if (dashboard == null) return
        runCatching { api.badgeCounts() }.onSuccess { (notifications, chats) ->
            notificationBadge = notifications
            chatBadge = chats
        }
    }

    fun markNotificationsSeen() {
        // The badge is zeroed before the server call and its failure is ignored, so a later
        // refreshBadges may bring the count back.
        notificationBadge = 0
        viewModelScope.launch { runCatching { api.markNotificationsSeen() } }
    }

    fun markChatsSeen() {
        chatBadge = 0
        viewModelScope.launch { runCatching { api.markChatsSeen() } }
    }

    fun logout() {
        // Local sign-out happens even when the server logout fails.
        launchAction { runCatching { api.logout() }; clearSession() }
    }

    fun deleteAccount(password: String, onWrongPassword: () -> Unit, onDone: () -> Unit) {
        viewModelScope.launch {
            isBusy = true
            // The session is cleared only after the server call succeeds; any exception keeps it
            // and goes to onWrongPassword.
            try {
                api.deleteAccount(password)
                clearSession()
                onDone()
            } catch (_: Exception) {
                onWrongPassword()
            } finally {
                isBusy = false
            }
        }
    }

    fun redeemPromo(code: String, onDone: () -> Unit) {
        launchAction {
            // A null result keeps the current dashboard; onDone runs only when no exception was
            // thrown.
            api.redeemAdmin(code)?.let { dashboard = it }
            onDone()
        }
    }

    fun changeLanguage(value: String) { language = value; prefs.edit().putString("language", value).apply() }
    fun changeTheme(value: String) { theme = value; prefs.edit().putString("theme", value).apply() }
    fun changeHideLeaderboard(value: Boolean) { hideLeaderboard = value; prefs.edit().putBoolean("hideLeaderboard", value).apply() }
    fun changeHideAngime(value: Boolean) { hideAngime = value; prefs.edit().putBoolean("hideAngime", value).apply() }

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            isBusy = true
            try { block() } catch (e: Exception) { reportError(e) } finally { isBusy = false }
        }
    }

    private fun clearSession() {
        dashboard = null
        feedPosts.clear()
        feedLoaded = false
        notificationBadge = 0
        chatBadge = 0
        stack.clear()
        tab = 0
    }

    private fun handleUnauthorized() {
        // Runs on viewModelScope so state writes happen on its main dispatcher whatever thread
        // reports the 401; the null check keeps repeated 401s from clearing twice.
        viewModelScope.launch { if (dashboard != null) clearSession() }
    }
}
