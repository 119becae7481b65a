/*
 * Keeps feature on/off booleans and per-language notice text from Firebase Remote Config in
 * Compose state, so the UI re-reads them when they change. init() sets the fetch interval and
 * defaults, applies the current values, then re-applies them after fetchAndActivate and on each
 * realtime update. on() and notice() only read the maps, and apply() is their only writer.
 */
package com.solvovel.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Server-driven config via Firebase Remote Config.
 * Defaults are "enabled" so features work even before the first fetch.
 */
object RemoteFlags {

    /** Keys read by UI gates — add them to the console as booleans to control. */
    val featureKeys = listOf(
        // core
        "duel_enabled", "duel_random_enabled", "duel_voice_enabled", "real_test_enabled",
        "practice_enabled", "mistakes_enabled", "categories_enabled", "progress_enabled",
        "history_enabled", "leaderboard_enabled",
        // home
        "home_banner_enabled", "home_rating_enabled", "home_top10_enabled", "home_plans_enabled",
        // services
        "schools_enabled", "listings_create_enabled", "angime_enabled",
        // feed / social
        "post_create_enabled", "comments_enabled", "saved_enabled", "search_enabled",
        "user_profiles_enabled", "chats_enabled",
        // info / AI / misc
        "news_enabled", "notifications_enabled", "ai_chat_enabled", "qr_scan_enabled",
        "my_qr_enabled", "subscriptions_enabled", "launch_ad_enabled",
    )

    // Backed by Compose state, so any read of on()/notice() in a @Composable
    // re-runs it when new values are applied after the first composition.
    private var flags by mutableStateOf(emptyMap<String, Boolean>())
    /**
     * Keyed by "kz", "ru" and "en", and empty until apply() first runs.
     */
    private var notices by mutableStateOf(emptyMap<String, String>())

    /**
     * Missing keys read as true, so on("duel_enabled") is true while the map is still empty, and
     * any key outside featureKeys is always true.
     */
    fun on(key: String): Boolean = flags[key] ?: true

    // Shortcuts for common gates.
    val duelEnabled get() = on("duel_enabled")
    /**
     * Each shortcut re-reads the state on every access, so nothing is cached.
     */
    val angimeEnabled get() = on("angime_enabled")
    val chatsEnabled get() = on("chats_enabled")

    /** Notice text for the given language code, falling back to "kz", "" when none. */
    fun notice(lang: String): String {
        // An absent language gives "", which takes the fallback below.
        val s = notices[lang] ?: ""
        // Whitespace-only text counts as absent: with "ru" = "  " and "kz" = " Hi ", notice("ru")
        // returns "Hi".
        return s.ifBlank { notices["kz"] ?: "" }.trim()
    }

    /**
     * Replaces both maps whole, so each assignment is a new state value that composables observe.
     */
    internal fun apply(rc: FirebaseRemoteConfig) {
        flags = featureKeys.associateWith { rc.getBoolean(it) }
        notices = mapOf(
            "kz" to rc.getString("notice_kz"),
            "ru" to rc.getString("notice_ru"),
            "en" to rc.getString("notice_en"),
        )
    }

    /** Call once at startup. No-op if Firebase Remote Config can't be obtained. */
    fun init() {
        // If getInstance throws, the maps stay empty, so every flag reads true and every notice is
        // "".
        val rc = runCatching { FirebaseRemoteConfig.getInstance() }.getOrNull() ?: return
        // Fetches within 900 seconds of the last one use cached values instead of the server.
        rc.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(900).build()
        )
        // Defaults match on()'s fallback: every feature key is true and every notice is empty.
        rc.setDefaultsAsync(
            featureKeys.associateWith<String, Any> { true } +
                mapOf("notice_kz" to "", "notice_ru" to "", "notice_en" to "")
        )
            // Applies the values that are already active without waiting for the network, once
            // the defaults are stored (until then on() reads every flag as true).
            .addOnCompleteListener { apply(rc) }
        // Runs on success or failure, so on failure it just re-reads the same active values.
        rc.fetchAndActivate().addOnCompleteListener { apply(rc) }
        // Realtime listener: activates pushed updates and re-applies them to
        // the Compose flag maps while the app is open.
        runCatching {
            // Wrapped in runCatching so a failure to register keeps the rest of init in effect.
            rc.addOnConfigUpdateListener(object : ConfigUpdateListener {
                override fun onUpdate(configUpdate: ConfigUpdate) {
                    // Pushed values are fetched but not active until activate() completes, so
                    // apply() waits for it.
                    rc.activate().addOnCompleteListener { apply(rc) }
                }
                // Errors are ignored and the existing values stay.
                override fun onError(error: FirebaseRemoteConfigException) {}
            })
        }
    }
}
