package com.solvovel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Глобальный объект, хранящий текущий ViewModel в snapshot-состоянии.
 */
object HeaderBell {
    /** Ссылка на текущий ViewModel. */
    var vm: AppViewModel? by mutableStateOf(null)
}
