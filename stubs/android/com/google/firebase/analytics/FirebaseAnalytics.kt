// Stand-in for com.google.firebase.analytics (Firebase Analytics), whose artifact is not served to
// this build. It does no network work: logged events are only kept in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

/** Records logged events in memory instead of sending them. */
class FirebaseAnalytics private constructor() {
    private val logged = ArrayList<Pair<String, Bundle?>>()


    fun logEvent(name: String, params: Bundle?) {
        synchronized(logged) { logged += name to params?.let { Bundle(it) } }
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    companion object {
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
