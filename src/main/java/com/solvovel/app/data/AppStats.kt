/*
 * Wraps Firebase Analytics so that logging never throws. Until init succeeds, analytics stays null
 * and every call does nothing. screen and event use runCatching, so errors come back as a Result
 * instead of propagating to the caller.
 */
package com.solvovel.app.data

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Нативті FirebaseAnalytics қаңқасы: әрбір шақыруды try/catch-қа алады. */
object AppStats {
    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = try {
            FirebaseAnalytics.getInstance(context)
        } catch (e: Throwable) {
            null
        }
    }

    fun screen(name: String) = kotlin.runCatching {
        analytics?.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
                // The screen name is also used as the screen class.
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, name)
            },
        )
    }

    fun event(name: String, vararg params: Pair<String, String>) = kotlin.runCatching {
        analytics?.logEvent(
            name,
            Bundle().apply {
                // If a key is repeated, the later pair overwrites the earlier one in the Bundle.
                for ((k, v) in params) putString(k, v)
            },
        )
    }
}
