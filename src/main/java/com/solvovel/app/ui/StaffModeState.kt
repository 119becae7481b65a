/*
 * Keeps the staff mode in Compose state so readers recompose when it changes, loads it once from
 * the "staff" preferences, and writes every new value back.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/** Текущий режим сотрудника. Сохраняется в prefs. */
object StaffModeState {
    private var loaded = false
    private val modeState = mutableStateOf("normal")

    var mode: String
        get() = modeState.value
        set(s) { modeState.value = s }

    fun init(context: Context) {
        if (!loaded) {
            loaded = true
            // A missing key falls back to "normal".
            mode = context.getSharedPreferences("staff", Context.MODE_PRIVATE).getString("mode", "normal") ?: "normal"
        }
    }

    fun set(context: Context, m: String) {
        mode = m
        // apply() updates the preferences in memory at once and writes them to disk
        // asynchronously.
        context.getSharedPreferences("staff", Context.MODE_PRIVATE).edit().putString("mode", m).apply()
    }
}
