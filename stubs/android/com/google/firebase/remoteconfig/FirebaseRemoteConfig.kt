// Stand-in for com.google.firebase.remoteconfig (Firebase Remote Config), whose artifact is not
// served to this build. It does no network work: values come only from the defaults the app sets,
// fetches never reach a server, and no realtime update is ever pushed.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Config values for the app; here they are just the in-app defaults. */
class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val defaults = HashMap<String, String>()
    private val updateListeners = ArrayList<ConfigUpdateListener>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Replaces the defaults; each value is kept as its string form, as the real library stores them. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(this.defaults) {
            this.defaults.clear()
            defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        }
        return Tasks.forResult(null)
    }

    /** Missing keys read as false; "1", "true", "t", "yes", "y" and "on" read as true. */
    fun getBoolean(key: String): Boolean =
        value(key)?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    /** Missing keys read as "". */
    fun getString(key: String): String = value(key) ?: ""

    /** No server to fetch from, so nothing new is activated: completes with false. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    /** Nothing fetched is waiting, so nothing changes: completes with false. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    /** Kept, but never called, since no update is ever pushed. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        synchronized(updateListeners) { updateListeners += listener }
    }

    private fun value(key: String): String? = synchronized(defaults) { defaults[key] }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}

/** Fetch settings; kept but unused, as nothing is fetched. */
class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchInterval = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply { minimumFetchInterval = seconds }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(minimumFetchInterval)
    }
}

/** A pushed config change; never made by the stand-in. */
interface ConfigUpdate

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
